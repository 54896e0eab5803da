import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the system browser: java.awt.Desktop where it can browse, else xdg-open. A
 * failure is printed, never thrown.
 */
class BareBonesBrowserLaunch {
	static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url.trim()));
			}
			else {
				Runtime.getRuntime().exec(new String[] {"xdg-open", url.trim()});
			}
		}
		catch (Exception e) {
			System.err.println("could not open a browser for " + url + ": " + e);
		}
	}
}
