package com.jaltero.flashair;

/**
 * One line of the card's op=100 list: DIRECTORY,NAME,SIZE,ATTRIBUTE,DATE,TIME. The last four
 * fields are numbers, so a name holding commas is kept whole.
 */
public class FlashAirFileEntry {
	private static final int ATTRIBUTE_DIRECTORY = 0x10;

	public final String name;
	private final int attribute;

	public FlashAirFileEntry(String line, String folder) {
		String text = line.trim();
		int timeComma = text.lastIndexOf(',');
		int dateComma = text.lastIndexOf(',', timeComma - 1);
		int attributeComma = text.lastIndexOf(',', dateComma - 1);
		int sizeComma = text.lastIndexOf(',', attributeComma - 1);
		// the directory field repeats the folder asked for
		int start;
		if (text.startsWith(folder + ",")) {
			start = folder.length() + 1;
		} else {
			start = text.indexOf(',') + 1;
		}
		name = text.substring(start, sizeComma);
		attribute = Integer.parseInt(text.substring(attributeComma + 1, dateComma));
	}

	public boolean isDirectory() {
		return (attribute & ATTRIBUTE_DIRECTORY) != 0;
	}
}
