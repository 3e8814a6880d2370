package se.elnolia.security.login.login;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import sls.SlsStandIn;

/**
 * Test helper: starts the SLS stand-in and fetches a sam.pbe from it as a user would.
 */
public class SlsSupport {

    /** Starts the SLS stand-in on a free port and points se.elnolia.security.ssu.slsurls at it. */
    public static SlsStandIn startSls() throws Exception {
        SlsStandIn sls = new SlsStandIn(0, new File("stubs/sls/users.properties"),
                                        new File("stubs/sls/systemparameters.properties"));
        System.setProperty("se.elnolia.security.ssu.slsurls", url(sls));
        return sls;
    }

    /** @return the URL of the stand-in */
    public static String url(SlsStandIn sls) {
        return "https://localhost:" + sls.getPort() + "/";
    }

    /** Saves the user's sam.pbe from the stand-in in the directory. */
    public static File fetchSam(SlsStandIn sls, String user, String password, File dir) throws Exception {
        Properties form = new Properties();
        form.put("action", "getStandAloneModeCredentials");
        form.put("usr", user);
        form.put("pwd", password);
        File sam = new File(dir, "sam.pbe");
        Files.write(sam.toPath(), SendReceiveOnHttps.get(new URL(url(sls)), form));
        return sam;
    }
}
