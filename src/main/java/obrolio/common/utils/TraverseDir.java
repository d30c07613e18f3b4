package obrolio.common.utils;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Given a folder, traverse its subfiles.
 */
public class TraverseDir {

	public static abstract class CallBack{
		public abstract void visitFile(File file);
	}
	
	/**
	 * For updating a long from a callback function.
	 */
	private static class MutableLong{
		/**
		 * A mutable field because anonymous classes can only capture effectively final locals.
		 */
		public long i;
		public MutableLong(long initialValue){
			i = initialValue;
		}
	}
	
	/**
	 * Breadth-first: the start folder's children are visited before any grandchildren. The start
	 * folder itself never reaches the callback.
	 */
	private Queue<File> filesQueue = new LinkedList<File>();
	
	private final File startFolder;
	
	private final TraverseDir.CallBack callback;
	
	/**
	 * 
	 * @param folder A directory
	 */
	public TraverseDir(File folder, TraverseDir.CallBack callback){
		startFolder=folder;
		if(!folder.isDirectory()){
			throw new IllegalArgumentException();
		}
		this.callback=callback;

		for(File subfile: startFolder.listFiles()){
			filesQueue.add(subfile);
		}
		
	}

	public File nextFile(){
		return filesQueue.peek();
	}
	/**
	 * @return true if there are still files (including directories) remaining unvisited.
	 */
	public boolean oneStep(){
		// Each call visits one entry and queues a directory's children. It returns false after the
		// final visit, so the last entry is still visited; an empty start folder returns false at
		// once.
		if(filesQueue.peek()==null){
			return false;
		}
		
		File subfile =  filesQueue.remove();
		callback.visitFile(subfile);
		
		// A link to a folder is visited but not entered, so a link to an ancestor ends too.
		if(subfile.isDirectory() && !Files.isSymbolicLink(subfile.toPath())){
			File[] children = subfile.listFiles();
			// listFiles gives null when a directory can't be read; the directory was already
			// visited, but its contents are skipped.
			if (children!=null) {
				for (File child: children) {
					filesQueue.add(child);
				}
				
			}
		}
		
		if(filesQueue.peek()==null){
			return false;
		}

		return true;
	}

	/**
	 * Get number of files in folder tree.
	 */
	static public long getFileNumberInFolder(File folder, boolean excludeDir) {

		MutableLong number = new MutableLong(0);

		TraverseDir.CallBack callBack = new TraverseDir.CallBack() {

			@Override
			public void visitFile(File file) {
				// Directories count unless excludeDir is true.
				if (!file.isDirectory() || !excludeDir) {
					number.i++;
				}
			}

		};

		TraverseDir traverseDir = new TraverseDir(folder, callBack);

		while (traverseDir.oneStep()) {
		}

		return number.i;
	}
	
	static public long getFileExcludingDirNumberInFolder(File folder) {
		return getFileNumberInFolder(folder,true);
	}

	static public long getFileExcludingDirNumberInFolder(String folder) {
		File folderFile = new File(folder);
		return getFileNumberInFolder(folderFile, true);
	}
	static public long getFileNumberInFolder(String folder,boolean excludeDir) {
		File folderFile = new File(folder);
		return getFileNumberInFolder(folderFile,excludeDir);
	}
	

	
	/**
	 * Sum sizes of all files in the folder.
	 */
	static public long getSizeForFolder(File folder) {

		MutableLong tempResultAsLong = new MutableLong(0);
		
		TraverseDir.CallBack callBack = new TraverseDir.CallBack() {
			@Override
			public void visitFile(File file) {
				if (file.isFile()) {
					tempResultAsLong.i += file.length();
				}
			}
		};

		TraverseDir traverseDir = new TraverseDir(folder, callBack);
		while (traverseDir.oneStep()) {
		}

		return tempResultAsLong.i;
	}

	static public long getSizeForFolder(String folder) {
		File folderFile = new File(folder);
		return getSizeForFolder(folderFile);
	}
}
