package poseidon.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonFun {

	public static final String SYS_SEPARATOR = File.separator;

	public static String ReadFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/* group of the first match of regex in content, or null when nothing matches */
	public static String GetStrFromPatter(String content, String regex, int group) {
		Matcher m = Pattern.compile(regex).matcher(content);
		if (m.find()) {
			return m.group(group);
		}
		return null;
	}

	/* milliseconds as hours:minutes:seconds */
	public static String formatLongToTimeStr(Long millis) {
		long second = millis.longValue() / 1000;
		return String.format("%02d:%02d:%02d", second / 3600, second / 60 % 60, second % 60);
	}
}
