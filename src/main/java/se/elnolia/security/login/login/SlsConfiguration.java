package se.elnolia.security.login.login;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Modifies the JAAS configuration so that the SLS
 * LoginModule is used when the LoginModule is to be created.
 * <p>
 * @see LoginModuleImpl
 */
public class SlsConfiguration extends Configuration {

  private AppConfigurationEntry[] entries;

  /**
   * Creates an Configuration which only is aware of the SLS LoginModule.
   * <p>
   * @param options the options passed to the SLS LoginModule.
   */
  public SlsConfiguration(Map options) {

     super();

    /* pre-create the ssu entry */
    entries = new AppConfigurationEntry[1];
    entries[0] = new AppConfigurationEntry(LoginModuleImpl.class.getName(),  javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUISITE, options);
  }


  /**
   * Retrieve the AppConfigurationEntries for the specified
   * application name. The returned AppConfigurationEntries
   * are arranged in the same order as the respective LoginModules
   * will be invoked by LoginContext during the login phase.
   * <p>
   * Only entries with the name 'ssu' are recognized.
   * <p>
   * @param applicationName the name of the application requesting to be
   * authenticated.
   * <p>
   * @return an array of AppConfigurationEntries.
   */
  public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {

    if (applicationName.equals("ssu")) {
      return entries;
    }
    return null;
  }


  /**
   * This implementation is 'one time' only, and does not support
   * the reloading of Configurations.
   */
  public void refresh() {
    /* NO-OP */
  }

}
