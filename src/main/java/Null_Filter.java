import java.io.File;
import java.io.FilenameFilter;

class Null_Filter  implements FilenameFilter {
    public boolean accept(File dir, String name) {
	    // every file in the directory is accepted
	    return true;
	}

}
