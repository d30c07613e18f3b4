/*
 * Clears the plain files out of one fixed test folder and returns its path; get returns that path
 * without touching the folder.
 */
package obrolio.common.utils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class TestFolder {
	
	static Path path = FileSystems.getDefault()
			.getPath("C:/ME/data_dev/test");

	public static Path prepare()  {
		if(Files.exists(path)){
			if(!Files.isDirectory(path)){
				throw new RuntimeException("Test temp folder exists but not a directory:"+path);
			}
		}
		
		// If the folder is missing, opening the stream fails, the IOException is only printed, and
		// the path is still returned.
		try(DirectoryStream<Path> subs = Files.newDirectoryStream(path)){

			for(Path sub: subs){
				// Subfolders are kept.
				if(Files.isRegularFile(sub)){
					Files.delete(sub);
				}
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}
	
	public static Path get(){
		return path;
	}
	
	public static void main(String[] args) {
		TestFolder.prepare();
	}

}
