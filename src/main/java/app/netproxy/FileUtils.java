/*
 * Reads whole text files into strings, either from the app's assets or from a file system path.
 */
package app.netproxy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

	public static String readAssetFile(Context context, String assetFileName){
		String content = "";
		try{
			InputStream is = context.getResources().getAssets().open(assetFileName);
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			BufferedReader bufReader = new BufferedReader(inputStreamReader);
			String line = "";
			// Lines are joined with no separator, so an asset holding 'a' and 'b' on two lines
			// yields "ab".
			while((line = bufReader.readLine()) != null)
				content += line;
			
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, including a missing asset, yields an empty string and discards whatever
			// was read.
			return "";
		}
		return content;
	}

	public static String readFile(String path)throws IOException {
		File file = new File(path);
		FileReader fileReader = new FileReader(file);
		BufferedReader reader = new BufferedReader(fileReader);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Each line gets a trailing newline, so 'a' and 'b' lines give "a\nb\n"; read errors
			// propagate as IOException.
			sb.append(line + "\n");
		}
		reader.close(); 
		return sb.toString();
	}
}
