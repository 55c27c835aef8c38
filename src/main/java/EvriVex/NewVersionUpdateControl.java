/*
 * Finds the current download location of a software package by posting to a fixed web address and
 * reading the Location header of a 302 reply. That location is then either parsed for a build
 * number to compare against the running build, or downloaded on a background thread into the
 * user's Downloads folder. Progress goes to the listener through updateState codes (1 with step
 * "0", "1" or "2" while working, 0 with the saved path on success, 2 on failure, 5 on cancel) and
 * updateProgress percentages. A volatile cancel flag is polled between steps and after every
 * buffer read, and filePath links a download to cleanDownloadFile.
 */
package EvriVex;

import com.supermicro.redfish.AuthClient;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

public class NewVersionUpdateControl {
	/**
	 * Sent as the SoftwareItemID query value to select which package's location is returned.
	 */
	public static final int ITEM_ID_WINDOWS = 0x200;//512
	public static final int ITEM_ID_LINUX = 0x203;//515
	private NewVersionUpdateInterface listener;
	/**
	 * Volatile because setDownloadTaskCancel runs on another thread than the download worker that
	 * polls this flag.
	 */
	private volatile boolean isDownloadTaskCancel;
	/**
	 * When true, download only works out the local path and reports success without fetching
	 * anything.
	 */
	private boolean isSkipDownloadForDebug = false;//FOR Debug
	/**
	 * Set by downloadFile before the request is sent, so cleanDownloadFile can remove a partial or
	 * finished file; download resets it to null first.
	 */
	private String filePath;
	/**
	 * Filled only as a side effect of getLatestVersion, so it stays null until isNewVersionExists
	 * has parsed a location.
	 */
	private String fileVersion;
	
	public NewVersionUpdateControl(NewVersionUpdateInterface callback){
		listener = callback;
	}
	
	public void download(boolean isWindows)
	{
		// Step "0" is reported on the calling thread, before the worker starts.
		listener.updateState(1,"0");
		// Reset here so a cancel from an earlier download does not stop this one.
		isDownloadTaskCancel = false;
		filePath = null;
		new Thread(()->{
			boolean result = false;
			try{
				String fileURL = getFileURL(isWindows);
				// Cancel is checked once the location lookup returns, before any file is
				// requested.
				if(isDownloadTaskCancel)
					listener.updateState(5);
				else{
					listener.updateState(1,"1");
					if(isSkipDownloadForDebug){
						filePath = getFileDownloadPath(fileURL);
						listener.updateState(0,filePath);
					}else{
						// downloadFile reports success and cancellation itself, so only a false
						// result is turned into state 2 here.
						result = downloadFile(fileURL);
						if(!result)
							listener.updateState(2);
					}
				}
			}catch(Exception e){
				// Any exception from the lookup or transfer, including the RuntimeException raised
				// for write errors, ends as state 2.
				if(EvriVex_2.instance.DEBUG)
					e.printStackTrace();
				listener.updateState(2);
			}
		}).start();
		
	}
	
	public boolean open(String path)
	{
		try{
			// Returns false when the desktop is unsupported or opening fails with IOException;
			// other exceptions reach the caller.
			if(!Desktop.isDesktopSupported() )
				return false;
			Desktop.getDesktop().open(new File(path));
			return true;
		}catch(IOException e){
			if(EvriVex_2.instance.DEBUG)
				e.printStackTrace();
		}
		return false;
	}
	
	public boolean isWindowsOS(){
		String osName = System.getProperty("os.name");
		return osName!=null?osName.toLowerCase().contains("windows"):false;
	}
	
	public void setDownloadTaskCancel(){
		isDownloadTaskCancel=true;
	}

	public void cleanDownloadFile(){
		// Does nothing until a download has set a path; a failed delete is only printed.
		if(filePath!=null){
			try{
				File file = new File(filePath);
				boolean result = file.delete();
				System.out.println("delete "+filePath+" : "+result);
			}catch(SecurityException ex){
				if(EvriVex_2.instance.DEBUG)
					ex.printStackTrace();
			}
		}
	}
	
	public boolean isNewVersionExists(boolean isWindows) throws Exception
	{
		String downloadURL = getFileURL(isWindows);
		// A location that cannot be parsed yields "", and Integer.valueOf("") throws
		// NumberFormatException, so the caller sees an exception rather than false.
		String latestVersion = getLatestVersion(downloadURL);
		int lastVersionInt  = Integer.valueOf(latestVersion).intValue();
		int currentVersionInt = Integer.valueOf(EvriVex_2.BuildSeq).intValue();
		return lastVersionInt > currentVersionInt;
	}
	
	public String getFileVersion()
	{
		return fileVersion;
	}
	
	/*
	 * Takes the version and build number from the file name in the redirect location
	 */
	private String getLatestVersion(String location)
	{
		if(location == null || location.isEmpty())
			return "";
		String prefix = "IPMIView_";
		String suffixWin = "_Window";
		String suffixLinux = "_bundleJRE";
		// The text from the prefix up to the Windows suffix, or the Linux suffix if that is
		// absent, holds the version and build number.
		int beginIdx = location.indexOf(prefix);
		int endIdx = location.indexOf(suffixWin);
		if(endIdx<0)
			endIdx = location.indexOf(suffixLinux);
		try{
			// A missing marker leaves an index of -1, so substring throws and the catch below
			// returns "".
			String fullVersion = location.substring(beginIdx, endIdx);
			String[] fragment1 = fullVersion.split("_");
			if(fragment1.length < 2)
				return "";
			// For a segment such as "P_2.1.0_build.1234", the underscore split gives "2.1.0" here
			// and the dot split below returns "1234".
			fileVersion = fragment1[1];
			String[] fragment2 = fullVersion.split("\\.");
			if(fragment2.length <=0)
				return "";
			return fragment2[fragment2.length-1];
		}catch(IndexOutOfBoundsException | PatternSyntaxException ex){
			if(EvriVex_2.instance.DEBUG)
				ex.printStackTrace();
		}
		return "";
	}
	
	private String getFileURL(boolean isWindows) throws Exception{
		AuthClient authClient = new AuthClient();
		String url = "https://www.supermicro.com/support/resources/getfile.php?SoftwareItemID=" 
				+ (isWindows ? ITEM_ID_WINDOWS : ITEM_ID_LINUX) + "&type=serversoftwarefile";
		
		CloseableHttpClient client = authClient.prepareHttpClient();
		HttpPost httpPost = new HttpPost(url);
		// Only a 302 reply gives a result; any other status, or a 302 without a Location header,
		// returns null.
		CloseableHttpResponse response = client.execute(httpPost);
		try {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 302) {
			Header[] responseHeaders = response.getAllHeaders();
			
			for (Header hdr : responseHeaders) {
				if (hdr.getName().equalsIgnoreCase("Location")) {
					return hdr.getValue();
				}
			}
		}
		}finally {
				// The finally block closes the response and client on every path, including the
				// early return of the header value.
				response.close();
				client.close();
		}
		return null;
	}
	
	private String getFileDownloadPath(String url){
		String filename = "EvriVex.zip";
		try{	
			String[] token = url.split("/");
			if(token != null && token.length > 0)
				filename = token[token.length-1];
		}catch(PatternSyntaxException ex){
			if(EvriVex_2.instance.DEBUG)
				ex.printStackTrace();
		}
		String fileSeparator = System.getProperty("file.separator");
		//home/download must exist
		String home = System.getProperty("user.home");
		// The Downloads folder is not created here; if it is missing, the FileOutputStream in
		// downloadFile fails.
		String path = home+fileSeparator+"Downloads"+fileSeparator+filename;
		return path;
	}
	
	private boolean downloadFile(String url) throws Exception
	{
		AuthClient authClient = new AuthClient();
		CloseableHttpClient _client = authClient.prepareHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Content-type", "application/json");
		
		// The path is recorded before the request so cleanDownloadFile can delete whatever gets
		// written.
		filePath = getFileDownloadPath(url);
		
		CloseableHttpResponse response = _client.execute(httpGet);
		long fileSize = 0;
		// A cancel during the request returns true, so download does not also report failure after
		// state 5.
		if(isDownloadTaskCancel){
			listener.updateState(5);
			try
			{
				response.close();
			}catch(IOException e)
			{
				if(EvriVex_2.instance.DEBUG)
					e.printStackTrace();
			}
			try
			{
				_client.close();
			}catch(IOException e)
			{
				if(EvriVex_2.instance.DEBUG)
					e.printStackTrace();
			}
			return true;
		}
		int statusCode = response.getStatusLine().getStatusCode();
		Header[] responseHeaders = response.getAllHeaders();
		
		final HttpEntity entity = response.getEntity();
		for (Header hdr : responseHeaders) {
			if(hdr.getName().equalsIgnoreCase("Content-Length"))
				fileSize = Integer.valueOf(hdr.getValue()).intValue(); 
		}

		// Only statuses 200 to 210 count as success; others close everything and return false,
		// which download reports as state 2.
		if (statusCode < 200 || statusCode > 210) {//connect to server error
			try
			{
				response.close();
			}catch(IOException e)
			{
				if(EvriVex_2.instance.DEBUG)
					e.printStackTrace();
			}
			try
			{
				_client.close();
			}catch(IOException e)
			{
				if(EvriVex_2.instance.DEBUG)
					e.printStackTrace();
			}
			return false;
		}else{
			listener.updateState(1,"2");
			final InputStream inputStream = entity.getContent();
			final File file = new File(filePath);
			final FileOutputStream outputStream = new FileOutputStream(file);
			try{
				int read = 0;
				byte[] bytes = new byte[1024*8];
				long current = 0;
				int lastPercent = 0;
			
				while ((read = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
					current += read;
					// With fileSize 819200, three full 8192-byte reads give current 24576, which
					// is 3 percent.
					float percent = fileSize > 0 ? (current * 1f) / (fileSize) * 100 : 0;
			        // Progress is sent only when the whole percent rises by at least one since the
			        // last report, which limits listener calls.
			        if(((int)percent-lastPercent )>= 1){
			        	lastPercent = (int)percent;
			        	listener.updateProgress((int)percent);
			        }
			        if(isDownloadTaskCancel){
			        	listener.updateState(5);
			        	// Closing and deleting run on a separate thread, while the finally block
			        	// below also runs on this return.
			        	new Thread(()->{
			        		try
			    			{
			    				outputStream.close();
			    			}catch(IOException e)
			    			{
			    				if(EvriVex_2.instance.DEBUG)
			    					e.printStackTrace();
			    			}
			        		try{
			        			file.delete();
			        		}catch(SecurityException ex){
			        			if(EvriVex_2.instance.DEBUG)
			    					ex.printStackTrace();
			        		}
			    			try
			    			{
			    				response.close();
			    			}catch(IOException e)
			    			{
			    				if(EvriVex_2.instance.DEBUG)
			    					e.printStackTrace();
			    			}
			    			try
			    			{
			    				_client.close();
			    			}catch(IOException e)
			    			{
			    				if(EvriVex_2.instance.DEBUG)
			    					e.printStackTrace();
			    			}
			    			try
			    			{
			    				inputStream.close();
			    			}catch(IOException e)
			    			{
			    				if(EvriVex_2.instance.DEBUG)
			    					e.printStackTrace();
			    			} 	
			        	}).start();
			        	
			        	return true;
			        }
				}
				// State 0 with the saved path is the only success signal for a finished transfer.
				listener.updateState(0,filePath);
				return true;
			}catch (IOException ex) {
				// Wrapped as unchecked so it reaches the worker's catch in download, which reports
				// state 2.
				throw new RuntimeException("error writing zip file, error message : " + ex.getMessage(), ex);
			} finally {
				// Each resource is closed in its own try so a failure closing one does not skip
				// the rest.
				try
				{
					outputStream.close();
				}catch(IOException e)
				{
					if(EvriVex_2.instance.DEBUG)
						e.printStackTrace();
				}
				try
				{
					response.close();
				}catch(IOException e)
				{
					if(EvriVex_2.instance.DEBUG)
						e.printStackTrace();
				}
				try
				{
					_client.close();
				}catch(IOException e)
				{
					if(EvriVex_2.instance.DEBUG)
						e.printStackTrace();
				}
				try
				{
					inputStream.close();
				}catch(IOException e)
				{
					if(EvriVex_2.instance.DEBUG)
						e.printStackTrace();
				}
			}
		
		}
		
	}
}
