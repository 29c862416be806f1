package com.jaltero.flashair;

import android.text.TextUtils;

import com.jaltero.util.MediaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FlashAirApi {

	/**
	 * Sends command op=104 to the card.
	 * 
	 * @return the raw response, or null if the request failed
	 */
	public static String getState() {
		String result = null;
		try {
			result = HttpTextFetcher
					.fetch("http://" + System.getProperty("flashair.host", "flashair") + "/command.cgi?op=104");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when the request fails or the response is empty. The folder is appended to the
	 * URL with each path segment encoded.
	 */
	public static List<FlashAirFileEntry> listFiles(String folder) {
		List<FlashAirFileEntry> result = null;
		try {
			String response = HttpTextFetcher
					.fetch("http://" + System.getProperty("flashair.host", "flashair") + "/command.cgi?op=100&DIR=" + MediaUtil.encodeUrlPath(folder));
			if (!TextUtils.isEmpty(response)) {
				result = new ArrayList<FlashAirFileEntry>();
				for (String line : response.split("\n")) {
					// Lines with fewer than six comma-separated fields are skipped and never reach
					// the entry constructor.
					if (!TextUtils.isEmpty(line) && line.split(",").length >= 6) {
						FlashAirFileEntry entry = new FlashAirFileEntry(line, folder);
						result.add(entry);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
