package com.selverel.libs.paths;

import com.selverel.libs.url.UrlMapper;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ProjectPaths implements UrlMapper {

	static ProjectPaths instance;
	public static ProjectPaths getInstance() {
		if (instance==null) {
			instance = new ProjectPaths();
		}
		return instance;
	}
	
	/**
	 * The url pointing to this particular class
	 * @return the resource url of this class file
	 */
	public static String classResourceUrl() {
		
		// Strips the package so getResource resolves "ProjectPaths.class" next to this class.
		String className = ProjectPaths.class.getName();
		int lastDot = className.lastIndexOf(".");
		if (lastDot > -1) {
			className = className.substring(lastDot+1);
		}
		
		return ProjectPaths.class.getResource(className + ".class").toString();
	}
	
	
	/**
	 * Returns the trimmed first line, or null when the file cannot be opened or read.
	 */
	public String readFirstLine(String path) {
		try {
			@SuppressWarnings("unchecked")
			List<String> lines = IOUtils.readLines(new FileInputStream(path));
			return lines.get(0).trim();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Attempt to find project folder. Priorities:
	 * 1) check if the file "/tmp/curandroidproject" exists and it points to a project folder, return 
	 * 2) search walking up from this class
	 * @return the project folder, or null if none was found
	 */
	public File findProjectDir() { 
		
		//find the project directory
		String projectDirTmpFile = "/tmp/curandroidproject";
		String tmpLine1 = readFirstLine(projectDirTmpFile);
		if (tmpLine1 != null) {
			return new File(tmpLine1);
		} else {
			
			//determine the classes url
			String classUrl = classResourceUrl();
			// The URL's scheme is dropped and the decoded rest is used as a file path. Each pass
			// climbs one directory looking for a "mainproject" file.
			File possibleDir = new File(URI.create(classUrl).getSchemeSpecificPart());
			while(true) {
				
				if (possibleDir == null) {
					return null;
				}
				possibleDir = possibleDir.getParentFile();
				// Reaching the filesystem root ends the search with null.
				if (possibleDir == null) {
					return null;
				}
				File mainprojectFile = new File(possibleDir,"mainproject");
				
				if (mainprojectFile.exists()) {
					try {
						// The first line names the project folder inside the directory holding
						// "mainproject". A read failure just keeps climbing.
						String projectName = (String)IOUtils.readLines(new FileInputStream(mainprojectFile)).get(0);
						return new File(possibleDir.getAbsolutePath()+"/"+projectName);					
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
				
				if(possibleDir == null)
					return null;

			}			
		}
	}
	
	@Deprecated
	private String resolveAssetPath(String url) {
 		// Throws rather than returning null when no project folder is found.
 		File projectDir = findProjectDir();
		if (projectDir==null) {
			throw new NullPointerException("could not findDir"); 
		}
		File assetsDir = new File(projectDir, "assets");
		// The URL's scheme is dropped and the rest is resolved under the project's assets folder.
		String file = FilePaths.stripScheme(url);
		File f = new File(assetsDir, file);
		return f.getAbsolutePath();
	}
	
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}
	
	
	/**
	 * Existing files and paths under "/Users" pass through unchanged. Anything else goes through
	 * resolveAssetPath, which throws when no project folder is found.
	 */
	@Override
	public String map(String path) {
		if (fileExists(path) == true) {
			return path;
		}
		if (path.startsWith("/Users") == true) {
			return path;
		}
		return resolveAssetPath(path);
	}

	
	
	
	
}
