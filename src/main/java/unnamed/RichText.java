/*
 * Converts marked-up strings and packed resource data into byte-coded text for a bitmap font, then
 * measures it and turns it back into a String. The string constructor runs a small state machine
 * that stores glyphs as font indices and turns tags, newlines and spaces into negative control
 * bytes: -1 space, -3 line break, -5 colour plus three RGB bytes, -6 span end, -7 fill reference
 * plus page and length bytes, and -8 placeholder. loadFromResource reads already encoded pages,
 * then resolveReferences copies text from font.pages into each fill's placeholders, and recount
 * rebuilds the counters. Each instance covers codes[start..length) of an array that slice shares
 * between views, and every method reads the static font, which must be assigned first.
 */
package unnamed;

import java.io.InputStream;

public final class RichText {

	/**
	 * Entries are looked up by position, so inserting or removing one shifts every later index.
	 * They use the '#0xRRGGBB;' colour tags and '#;' span ends that the string constructor parses.
	 */
	public static final String[] strings = {
	/* 00) */"#0xFFFFFF;Controls:#;\n\n#0xFFFFFF;forward (2)#;,#0xFFFFFF; back (8)#; - character's movement\n#0xFFFFFF;left (4)#;,#0xFFFFFF; rigth (6)#; - turn\n#0xFFFFFF;fire (5)#; - attack\n#0xFFFFFF;9#; - change weapon\n#0xFFFFFF;1#;,#0xFFFFFF; 3#; - step aside\n#0xFFFFFF;0#; - run mode\n#0xFFFFFF;7#; - map on/off\n#0xFFFFFF;left soft-key#; - action\n#0xFFFFFF;rigth soft-key#; - menu",
	/* 01) */"continue",
	/* 02) */"controls",
	/* 03) */"settings",
	/* 04) */"leave level",
	/* 05) */"Start game",
	/* 06) */"",
	/* 07) */"About",
	/* 08) */"Authors",
	/* 09) */"Exit",
	/* 10) */"bold plan",
	/* 11) */"laboratory",
	/* 12) */"Frau Schmidt",
	/* 13) */"military secret",
	/* 14) */"labyrinths",
	/* 15) */"unequal battle",
	/* 16) */"super human",
	/* 17) */"complexity: ",
	/* 18) */"quality:  ",
	/* 19) */"size: ",
	/* 20) */"hints: ",
	/* 21) */"progress reset",
	/* 22) */"???",
	/* 23) */"further",
	/* 24) */"close",
	/* 25) */"scroll",
	/* 26) */"restart",
	/* 27) */"exit",
	/* 28) */"Victory!",
	/* 29) */"game over",
	/* 30) */"continue",
	/* 31) */"exit",
	/* 32) */"level complete",
	/* 33) */"mission's results",
	/* 34) */"enemies killed: ",
	/* 35) */"Secrets found: ",
	/* 36) */"Treasures found: ",
	/* 37) */"  of  ",
	/* 38) */"back",
	/* 39) */"game menu",
	/* 40) */"loading level",
	/* 41) */"",
	/* 42) */"load",
	/* 43) */"lock is broken",
	/* 44) */"continue",
	/* 45) */"clear",
	/* 46) */"close",
	/* 47) */"CODE BREAK:",
	/* 48) */"EXAMPLE:",
	/* 49) */"#0xFFFFFF;Break failed#;\nOne more try?",
	/* 50) */"Yes",
	/* 51) */"No",
	/* 52) */"Return to menu?",
	/* 53) */"Leave the game?",
	/* 54) */"#0xFFFF00;Underground 3D#;\nversion  ",
	/* 55) */"\n\n#0xFFFFFF;(C)2008 Sample Publisher#;\nwww.publisher.example\n\n#0xFFFFFF;(C)2008 Sample Studio\nwww.studio.example\n\nproducer:#;\npeter brown\n\n#0xFFFFFF;project manager:#;\nmark green\n\n#0xFFFFFF;programming:#;\npaul white\ntom black\nmark green\n\n#0xFFFFFF;graphics:#;\nsam gray\n\n#0xFFFFFF;testing:#;\nnick stone\nluke hill\nadam black",
	/* 56) */"The complexity level has been changed to #0xFFFFFF;veteran#;.\nThis level is recommended. In your mission you can relay only on your own strength and ability. Examine level carefully in search of weapons and try to find secret rooms.",
	/* 57) */"You've chosen the complexity level '#0xFFFFFF;beginner#;'.\nThis level is recommended if you are not so sure in abilities of an explorer. You will start every level as if you have found all the items and secret rooms on the previous ones. The opponents won't be of a great danger for you and the complexity of the code locks will be lower.",
	/* 58) */"#0xFFFFFF;attention!#;\nall the previous #0xFFFF00;game data#; will be #0xFFFFFF;reset#;.\nThe game will be turned to its initial state.",
	/* 59) */"veteran",
	/* 60) */"beginner",
	/* 61) */"on",
	/* 62) */"off",
	/* 63) */"high",
	/* 64) */"low",
	/* 65) */"the door is open!",
	/* 66) */"Are you sure?",
	/* 67) */"Sound on?",
	/* 68) */"Loading...",
	/* 69) */"\n#0x00FFFF;West#;",
	/* 70) */"\n#0x00FFFF;North#;",
	/* 71) */"\n#0x00FFFF;North-east#;",
	/* 72) */"\n#0x00FFFF;South-east#;",
	/* 73) */"#0xFFFFFF;Attention!#;\nRemember the turn order of the knife-switches: ",
	/* 74) */"examine",
	/* 75) */"power off",
	/* 76) */"power restored",
	/* 77) */"1 knife-switch left",
	/* 78) */"there are ",
	/* 79) */" knife-switches left",
	/* 80) */"the door is released",
	/* 81) */"there is a rumour in the distance",
	/* 82) */"nothing happened",
	/* 83) */"wrong knife-switch",
	/* 84) */
	"#0xFFFFFF;Congratulation!#;\n\nYou've not only survived and ruined ominous plans of Hitler but also managed to eliminate the Fuhrer himself!\n\nThank you for the game!",
	/* 85) */
	"#0xFFFFFF;You've lost in this unequal combat.#;\n\nYou can start from the level you've reached.\n\nTo return to the level press #0xFFFFFF;restart#;.",
	/* 86) */
	"Perhaps you should change the complexity level to 'beginner'. You can do it in the #0xFFFFFF;Settings#; section of the main menu.",
	/* 87) */
	"very often it is possible to fulfill the task without been seen by the enemies. Find the best tactics.",
	/* 88) */"map",
	/* 89) */"door",
	/* 90) */"skeleton",
	/* 91) */"transmitter",
	/* 92) */"reinforcement came!",
	/* 93) */"manhole",
	/* 94) */"examine",
	/* 95) */"examine",
	/* 96) */"the door is open",
	/* 97) */"Captain Schwarz",
	/* 98) */"I don't need it",
	/* 99) */"Picked: ",
	/* 100) */"Got the map",
	/* 101) */
	"#0xFFFFFF;Hint#;\nYou are marked with white your opposites with red. The cross marks your current aim.",
	/* 102) */
	"#0xFFFFFF;Hint#;\nKnife is an ideal weapon for the quiet murder. The stab in the back is deadly.",
	/* 103) */
	"#0xFFFFFF;Hint#;\nThe colour of the sight shows the expectancy of hitting. The sound of the shot attracts the opposites.",
	/* 104) */"#0xFFFFFF;Hint#;\nBonus for finding treasures - additional sturdiness.",
	/* 105) */
	"#0xFFFFFF;Hint#;\nPictogram at the bottom left shows the #0xFFFF00;mode#; of the personage's movement.\n#0x00FFFF;Walk#; - noiseless movement.\n#0x00FFFF;Run#; - quick but noisy.\nThe indicator above the health one shows the level of the noise.",
	/* 106) */"Fists",
	/* 107) */"Combat knife",
	/* 108) */"Pistol",
	/* 109) */"Schmeisser",
	/* 110) */"Magazine case",
	/* 111) */"Ammo",
	/* 112) */"Ammo",
	/* 113) */"Ready",
	/* 114) */"Enemies:  ",
	/* 115) */"Pistol",
	/* 116) */"Schmeisser",
	/* 117) */"Knife",
	/* 118) */"skip",
	/* 119) */"take: ",
	/* 120) */"talk: ",
	/* 121) */"no more ammo",
	/* 122) */"reload",
	/* 123) */"no sound",
	/* 124) */"only sfx",
	/* 125) */"only music",
	/* 126) */"music and sfx",
	/* 127) */"The cheat input mode is on!",
	/* 128) */"The cheat input mode is off.",
	/* 129) */
			"You're the death itself!\n\nGot the map!\nGot the master-key!\nGot the immortality!\nGot all weapons!",
	/* 130) */"Ghost mode is on!",
	/* 131) */"Ghost mode is off.",
	/* 132) */"Got all weapons!",
	/* 133) */"Ammunition is endless!",
	/* 134) */"Got the immortality!",
	/* 135) */"Immortality is off.",
	/* 136) */
	"Got the master-key! All code locks open immediately by pressing 0.",
	/* 137) */"You don't have the master-key any more",
	/* 138) */"\u043d\u0435\u0447\u0442\u043e",
	/* 139) */"soldat",
	/* 140) */"first-aid",
	/* 141) */"first-aid",
	/* 142) */"\u043c\u0435\u0433\u0430\u0442\u0440\u0430\u0432\u0430",
	/* 143) */"knife",
	/* 144) */"gun",
	/* 145) */"Schmeisser",
	/* 146) */"\u0441\u043d.\u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430",
	/* 147) */"\u0433\u0440\u0430\u043d\u0430\u0442\u043e\u043c\u0451\u0442",
	/* 148) */"\u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c\u0430\u044f \u0440\u0430\u043a\u0435\u0442\u0430",
	/* 149) */"ammo",
	/* 150) */"ammo",
	/* 151) */"ammo",
	/* 152) */"\u0433\u0440\u0430\u043d\u0430\u0442\u044b",
	/* 153) */"\u0440\u0430\u043a\u0435\u0442\u0430",
	/* 154) */"knife-switch",
	/* 155) */"device",
	/* 156) */"key",
	/* 157) */"barrel",
	/* 158) */"trash",
	/* 159) */"map",
	/* 160) */"\u043b\u0430\u043c\u043f\u0430",
	/* 161) */"skeleton",
	/* 162) */"\u0448\u0442\u0430\u043d\u0434\u0430\u0440\u0442",
	/* 163) */"\u0441\u0442\u043e\u043b",
	/* 164) */"\u0441\u0442\u043e\u043b",
	/* 165) */"\u043d\u043e\u0436\u043a\u0430",
	/* 166) */"\u043f\u0440\u0443\u0442",
	/* 167) */"exit",
	/* 168) */"exit",
	/* 169) */"transmitter",
	/* 170) */"\u0442\u0430\u0431\u0443\u0440\u0435\u0442",
	/* 171) */"\u0440\u0430\u0441\u0442\u0435\u043d\u0438\u0435",
	/* 172) */"manhole",
	/* 173) */"\u043d\u043e\u0436\u0438",
	/* 174) */"explosive",
	/* 175) */"break open",
	/* 176) */"\u0423\u041d\u0418\u0422\u0410\u0417",
	/* 177) */"\u0423\u041c\u042b\u0412\u0410\u041b\u042c\u041d\u0418\u041a",
	/* 178) */"detonators",
	/* 179) */"fuse",
	/* 180) */"\u0434\u0435\u0440\u0435\u0432\u043e",
	/* 181) */"exit",
	/* 182) */"machine gun",
	/* 183) */"officer",
	/* 184) */"treasure",
	/* 185) */"supersoldier",
	/* 186) */"hitler",
	/* 187) */"\u043c\u043e\u043b\u043d",
	/* 188) */"\u0432\u0437\u0440\u044b\u0432",
	/* 189) */"\u0432\u0441\u043f\u044b\u0448\u043a\u0430",
	/* 190) */"destruction",
	/* 191) */"?",
	/* 192) */"frau",
	/* 193) */"\u043c\u0435\u0440\u0442\u0432\u0430\u044f \u0444\u0440\u0430\u0443 \u0448\u043c\u0438\u0434\u0442",
	};
	
	/**
	 * Read by every constructor and method through indexOfCode, spaceIndex, charAdvances, pages
	 * and charForCode, so it must be set before any text is built or measured.
	 */
	public static TextRenderer font;
	
	public static int lineSpacing = 4;
	public static int charSpacing = 1;
	
	/**
	 * Control codes are negative bytes that read back as 248 to 255 unsigned. Glyph indices
	 * therefore stay distinct only while they are below 248. Slices share this array with their
	 * source.
	 */
	public byte[] codes;
	public int start;
	/**
	 * Exclusive end index into codes, not a count: all loops run from start to length, so the two
	 * agree only when start is 0.
	 */
	public int length; 
	public int charCount;
	/**
	 * Counts spaces as well as line breaks, and tabs when they come from resource data.
	 * measureWidth adds lineSpacing for each of them.
	 */
	public int lineBreaks;
	/**
	 * Placeholder count used when a '#s' tag has no ',length' part.
	 */
	public static int defaultFillLength = 20;
	/**
	 * Sum of glyph advances only; measureWidth adds the spacing.
	 */
	public int width;

	/**
	 * Static scratch space for the tag being collected, shared by all constructor calls, so they
	 * must not run concurrently.
	 */
	public static StringBuffer tagBuffer = new StringBuffer();

	/**
	 * Static encoding scratch: a string whose encoded form exceeds 500 bytes throws
	 * ArrayIndexOutOfBoundsException. The constructor copies out only the used prefix at the end.
	 */
	public static final byte[] buffer = new byte[500];

	/**
	 * Leaves every field at its default; slice assigns them afterwards.
	 */
	public RichText() {
		
	}
	
	public RichText(String s) {

		int slen = s.length();
		// 0 is plain text, 1 is after a backslash, and 2 is inside a '#' tag.
		int state = 0;
		codes = buffer;
		start = 0;
		length = 0;

		for (int i = 0; i < slen; i ++) {

			char c = s.charAt(i);

			switch (state) {
			case 0: {
				switch (c) {
				case '\\':
					state = 1;
					continue;
				case '#':
					state = 2;
					tagBuffer.setLength(0);
					continue;
				case '\n':
					// line break
					codes[length ++] = -3;
					lineBreaks ++;
					continue;
				}
				// Any other character leaves the switch and reaches the glyph lookup below.
				break;
			}
			case 1: {
				// after a backslash every character is skipped until 'n'
				switch (c) {
				case 'n':
					codes[length ++] = -3;
					lineBreaks ++;
					state = 0;
					continue;
				}
				continue;
			}
			case 2: {
				if (c == ';') {
					if (tagBuffer.length() == 0) {
						// end of colored span
						codes[length ++] = -6;
					} else {
						try {
							// Fill tag example: '#s3,5;' collects "s3,5", which gives page 3 and
							// length 5. It emits 249, 3, 5 and then five 248 placeholders, 8 bytes
							// in all.
							if (tagBuffer.charAt(0) == 's') {
								tagBuffer.delete(0, 1);
								String t = tagBuffer.toString();
								int index = t.indexOf(',');
								int fillLength = RichText.defaultFillLength;
								// A comma at position 0 is not taken as a separator, so the whole
								// remainder goes to parseInt.
								if (index > 0) {
									fillLength = (byte) Integer.parseInt(t.substring(index + 1).trim(), 10);
									tagBuffer.setLength(index);
								}
								int pageIndex = Integer.parseInt(tagBuffer.toString(), 10);
								// fill reference: page index, fill length, then placeholder bytes
								codes[length ++] = -7;
								codes[length ++] = (byte)pageIndex;
								codes[length ++] = (byte)fillLength;
								for (int j = 0; j < fillLength; j ++) {
									codes[length + j] = -8;
								}
								length += fillLength;
							} else {
								// Colour example: "0xFFFF00" loses its first two characters,
								// parses as hex 0xFFFF00, and emits 251, 0xFF, 0xFF, 0x00.
								tagBuffer.delete(0, 2);
								int rgb = Integer.parseInt(tagBuffer.toString(), 16);
								// color code followed by red, green, blue
								codes[length ++] = -5;
								codes[length++] = (byte) ((rgb >> 16) & 0xff);
								codes[length++] = (byte) ((rgb >> 8) & 0xff);
								codes[length++] = (byte) (rgb & 0xff);
							}
						} catch (Exception e) {
						}
					}
					state = 0;
					continue;
				} else {
					tagBuffer.append(c);
					continue;
				}
			}
			}

			int index;
			// Spaces are counted in lineBreaks rather than charCount and add no glyph advance.
			if ((index = font.indexOfCode(c)) == font.spaceIndex) {
				// space
				codes[length ++] = -1;
				lineBreaks ++;
			} else {
				codes[length ++] = (byte) index;
				charCount ++;
				width += font.charAdvances[index];
			}
		}

		// Replaces the shared buffer with an array of exact size, so later constructor calls
		// cannot overwrite this text.
		codes = new byte[length];
		System.arraycopy(buffer, 0, codes, 0, length);
	}
	
	/**
	 * Allocates codes only; loadFromResource sets length and fills the bytes itself.
	 */
	private RichText(int length) {
		codes = new byte[length];
	}
	
	/**
	 * Returns a view that shares codes, so any change to the array shows in both objects. The
	 * length argument is an end index. For example, slice(2, 10) on a 15-code text starting at 0
	 * covers codes 2 to 9.
	 */
	public final RichText slice(int start, int length) {
		if (length > this.length) length = this.length;
		if (length < 0) length = 0;
		if (start < this.start) start = this.start;
		// Keeps start at or below the clamped end, so an inverted range becomes empty rather than
		// negative.
		if (start > length) start = length;
		RichText res = new RichText();
		res.start = start;
		res.length = length;
		res.codes = this.codes;
		res.recount();
		return res;
	}
	
	/**
	 * Writes the codes of font.pages[page] into each fill's placeholders, truncating to the fill
	 * length and padding the rest with 248. Each referenced page must already exist in font.pages.
	 */
	private void resolveReferences() {
		byte[] codes = this.codes; RichText part;
		int start; int length; byte[] partCodes; int fillLength;
		int fillIndex; int partLength;
		for (int i = this.start; i < this.length; i ++) {
			switch (codes[i] & 0xff) {
			case 249: // fill reference
				part = font.pages[codes[i + 1]];
				fillLength = codes[i + 2];
				start = part.start;
				partLength = part.length - start;
				partCodes = part.codes;
				// Trace with the 249 at i=10, fill length 5 and a 3-code page: copies go to 13-15,
				// padding to 16-17, i becomes 17, and the loop continues at 18.
				fillIndex = (i += 3);
				length = partLength;
				if (length > fillLength) length = fillLength;
				for (int j = 0; j < length; j ++) {
					codes[fillIndex + j] = partCodes[start + j];
				}
				for (int j = length; j < fillLength; j ++) {
					codes[fillIndex + j] = -8;
				}
				i += fillLength - 1;
				break;
			case 251: // color
				// Skips the three RGB bytes so they are not mistaken for codes.
				i += 3;
				break;
			}
		}
	}
	
	/**
	 * With width 30, 5 chars, 1 break and spacings 1 and 4, the result is 30 + 5 + 4 = 39.
	 */
	public final int measureWidth(int charSpacing, int lineSpacing) {
		return width + charCount * charSpacing + lineBreaks * lineSpacing;
	}
	
	/**
	 * Rebuilds width, charCount and lineBreaks over the current range; slice and loadFromResource
	 * call it after changing the range or the bytes.
	 */
	private void recount() {
		width = 0; lineBreaks = 0; charCount = 0;
		byte[] codes = this.codes;
		for (int i = this.start; i < this.length; i ++) {
			switch (codes[i] & 0xff) {
			case 253: // line break
			// The string constructor never emits 252 or 254; they can only arrive through resource
			// data.
			case 252:
			case 255: // space
			case 254: // tabulation
				lineBreaks ++;
				break;
			case 250: // end of colored span
			case 248: // fill placeholder
				break;
			case 249: // fill reference
				// Skips only the page and length bytes, so copied fill bytes are then counted as
				// glyphs, while unused 248 padding adds nothing.
				i += 2;
				break;
			case 251: // color
				i += 3;
				break;
			default:
				charCount ++;
				width += font.charAdvances[codes[i] & 0xff];
			}
		}		
	}

	/**
	 * Expects one count byte, then for each text a two-byte big-endian length followed by that
	 * many already encoded bytes.
	 */
	public static RichText[] loadFromResource(String resourcePath) {
		RichText[] res = null;
		try {
			// A path without a leading '/' resolves
			// relative to this class's package.
			InputStream myInput = RichText.class
					.getResourceAsStream(resourcePath);
			// A single unsigned byte, so at most 255 texts per resource.
			res = new RichText[myInput.read()];
			for (int i = 0; i < res.length; i++) {
				// For example, bytes 0x01 0x02 give a length of 258.
				int length = (myInput.read() << 8) | myInput.read();
				res[i] = new RichText(length);
				res[i].length = length;
				byte[] codes = res[i].codes;
				for (int j = 0; j < length; j ++) {
					codes[j] = (byte) myInput.read();
				}
				// Fills must be resolved before recount so that the copied glyphs are included in
				// width and charCount.
				res[i].resolveReferences();
				res[i].recount();
			}
			myInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Rebuilds text from the codes, dropping colour, span and placeholder codes. Resolved fill
	 * text appears because only the page and length bytes are skipped.
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer(charCount + lineBreaks);
		byte[] codes = this.codes;
		for (int i = this.start; i < this.length; i ++) {
			switch (codes[i] & 0xff) {
			case 253: // line break
			case 252:
				buffer.append('\n');
				break;
			case 255: // space
				buffer.append(' ');
				break;
			case 254: // tabulation
				buffer.append('\t');
				break;
			case 250: // end of colored span
			case 248: // fill placeholder
				break;
			case 249: // fill reference
				i += 2;
				break;
			case 251: // color
				i += 3;
				break;
			default:
				// Glyph codes are mapped back to characters through the font's code table.
				buffer.append(font.charForCode(codes[i] & 0xff));
				continue;
			}
		}
		return buffer.toString();
	}

}
