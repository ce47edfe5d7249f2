/*
 * Turns a text response into a SimpleTable whose rows are lines split into columns on ';' or '='.
 * The line-by-line path reads through a BufferedReader and caps the row count. The node-list path
 * reads the whole stream as bytes, picks a charset and splits on line separators with no cap. Both
 * paths choose the delimiter once and then use it for every row.
 */
package kr.co.torrorex.wol.cgi;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SimpleTableFactory {
	public static final int DEFAULT_BUFFER_LIMIT = 150;
	public static SimpleTable create(InputStream is, String encoding, boolean nodeList) throws IOException {
		return create(is, encoding, DEFAULT_BUFFER_LIMIT, nodeList);
	}
	/**
	 * A read that fails partway throws, so that the request fails instead of giving a partial
	 * table.
	 */
	public static SimpleTable create(InputStream is, String encoding, int bufferLimit, boolean nodeList) throws IOException {
		SimpleTable simpleTable = new SimpleTable();
		
		if (nodeList) {
			parseNodeList(is, simpleTable);
			return simpleTable;
		}
		
		String line = null;
		String [] columns = null;
		InputStreamReader isr = new InputStreamReader(is, encoding);
		BufferedReader br = new BufferedReader(isr);
		line = br.readLine();
		// An empty stream returns a table with no rows and no type set.
		if (line == null)
			return simpleTable;
		// type 1: ';'-separated rows, type 0: '='-separated rows
		if (line.contains(";") && !line.contains("="))
			simpleTable.setType(1);
		else if (line.contains("=") && !line.contains(";"))
			simpleTable.setType(0);
		else
			simpleTable.setType(0);
		
		// Only the first line decides the type. For example, 'a;b' gives 1, while 'k=v' and
		// 'a=b;c' give 0, and every later line is split the same way whatever it holds.
		int type = simpleTable.getType();
		do {
			if (type == 1) {
				// String.split drops trailing empty strings, so 'a;b;' yields two columns.
				columns = line.split(";");
			} else {
				columns = line.split("=");
			}
			simpleTable.addRow(columns);
		} while ((line = br.readLine()) != null && --bufferLimit > 0);
		return simpleTable;
	}
	private static void parseNodeList(InputStream is, SimpleTable st) throws IOException {
		byte[] b_data = null;
		// Below API 33 the stream is copied through a 2048-byte buffer; InputStream.readAllBytes
		// is used only from API 33.
		if (Build.VERSION.SDK_INT < 33) {
			byte[] buffer = new byte[2048];

			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int read;
			while ((read = is.read(buffer, 0, buffer.length)) != -1) {
			    byteBuffer.write(buffer, 0, read);
			}
			b_data = byteBuffer.toByteArray();
		} else {
			b_data = is.readAllBytes();
		}
		
		// fall back to euc-kr when the data is not valid UTF-8
		String data = new String(b_data, StandardCharsets.UTF_8);
		// getBytes() encodes with the platform default, which is UTF-8 on Android. Invalid UTF-8
		// bytes decode to U+FFFD, and each re-encodes to three bytes, so one stray non-ASCII byte
		// changes the length and the data is decoded again as euc-kr.
		if (b_data.length != data.getBytes().length) {
			data = new String(b_data, "euc-kr");
		}
		
		String [] rows = null;
		String [] columns = null;
		// Unlike create, the delimiter is chosen from the whole body, so a single '=' anywhere
		// alongside a ';' makes every row split on '='.
		if (data.contains(";") && !data.contains("="))
			st.setType(1);
		else if (data.contains("=") && !data.contains(";"))
			st.setType(0);
		else
			st.setType(0);
		
		int type = st.getType();
		// An empty body splits into one empty string, so one row holding a single empty column is
		// added.
		rows = data.split(System.lineSeparator());
		for (String row: rows) {
			if (type == 1) {
				columns = row.split(";");
			} else {
				columns = row.split("=");
			}
			st.addRow(columns);
		} 
	}
}
