/*
 * Accepts only file names that begin with "text"; the directory is ignored.
 */
import java.io.File;
import java.io.FilenameFilter;

class TextFile_Filter  implements FilenameFilter {
    public boolean accept(File dir, String name) {
	    if(name.startsWith("text")){
		return true;
		}else{
		return false;
		}
	}

}
