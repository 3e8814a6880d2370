/*
 * Fetches the SLS address list from the host's /configuration/sls_address.cfg over plain HTTP,
 * using HttpClient for the GET and headers, then reads the whole response body into a string;
 * failures are logged as warnings and give null instead of an exception.
 */
package se.elnolia.security.sls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import se.elnolia.security.login.Log;

public class SLSAddressReader { 
  private static final String SLS_ADDRESS_FILE =
                              "/configuration/sls_address.cfg";    

  public static String getSLSAddresses(String host){
    String slsaddresses = null;
                         
    // The host is inserted as is, so it may carry a port such as "node1:8080"; an invalid result
    // ends in the MalformedURLException branch.
    StringBuffer address 
      = new StringBuffer("http://").append(host).append(SLS_ADDRESS_FILE);
    
    Log.getInstance().debug(
      new StringBuffer("Reading SLS URLs from: ").append(address).toString());
    HttpClient client = new HttpClient();  
    
    try{
      client.connect(new URL(address.toString()));                  
      InputStream inputStream = client.getInputStream();                 
      byte [] bytes = new byte[512];
      
      StringBuffer buffer = new StringBuffer();  
      int i;
     try{
       do{
         // Reads up to 512 bytes per call until read returns -1 at end of stream; each chunk is
         // decoded with the platform default charset.
         i = inputStream.read(bytes,0,bytes.length);
         if(-1 != i){
           buffer.append(new String(bytes,0,i));
         }                                      
       }while(-1 != i); 
     }catch(EOFException ignored){
     } 
     
    slsaddresses = buffer.toString();         
    }catch (MalformedURLException localException) {
      Log.getInstance().warning(new StringBuffer("Invalid SLS address URL for ")
                                .append(host).toString(),localException);
    } catch (IOException e) {
      Log.getInstance().warning(new StringBuffer("Could not get SLS address from ")
                                .append(host).toString(),e);
    }finally{
      // Runs on success and failure alike; close does nothing when no socket is open.
      client.close();
    }
    Log.getInstance().debug(
      new StringBuffer("Node returned: ").append(slsaddresses).toString());
    return slsaddresses;
  }    
}
