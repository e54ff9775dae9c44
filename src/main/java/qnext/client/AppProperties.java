package qnext.client;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.QnextPermission;

import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.server.QnextServer;

/**
* class AppProperties:  responsible for loading the properties file from the specified data directory
*
*/
public class AppProperties {
	
	//
	// Instance variables.
	//	
	private static Hashtable properties = new Hashtable(); 
	
	/**
	* method loadFile: loads the properties file from data directory
	* 
	* @param fullPath the fully qualified path to the properties file
	*/
	protected static void loadFile(String fullPath)
	{	
		// The table is static and never cleared, so a later file overrides earlier values for the
		// same name. Any Throwable is swallowed, and lines already read stay in the table.
		try
		{					
			/* read in data directory properties file*/
			byte[] dataProps = FileTools.readFile(fullPath);
			if (dataProps != null)
			{
				/* process each property and add to the hashtable list*/
				StringTokenizer propLines = new StringTokenizer(new String(dataProps, "utf-8"), "\r\n");
				while (propLines.hasMoreTokens())
				{				
					/* process the property line */
					String propLine = propLines.nextToken();
					int equalPosition = propLine.indexOf("=");
					// '=' must be neither first nor last. "a=" and "=b" are skipped, "a=b=c" gives
					// name "a" with value "b=c", and "a= " stores an empty value after trimming.
					if ((equalPosition > 0) && (equalPosition < propLine.length() - 1))
					{
						/* get the property name */
						String propName = propLine.substring(0, equalPosition).trim();
						
						/* get the value */
						String propValue = propLine.substring(equalPosition + 1).trim();
						
						/* only include ones that aren't commented out */
						if (!propName.startsWith(";"))
						{
							/* add the property to the hashtable */
							properties.put(propName, propValue);
						}
					}
				}
			}
		}
		catch(Throwable e)
		{
			/* ignore exceptions, the client can continue without
				a properties list existing */
		}
		
		return;
	}	
	
	/**
	* method getProperty: returns the property value if it exists in the properties list
	* 
	* @param propName the property name to search for
	* @param defaultValue the value returned when the property is not set
	* @return the string value of the property
	*/	
	public static String getProperty(String propName, String defaultValue)
	{
		/* check permission to get properties */
		if(System.getSecurityManager()!=null)
		{
			// Throws SecurityException when the installed manager denies this permission.
			QnextPermission permission = new QnextPermission(QnextServer.getDataDirectory()+"qnext.properties");
			System.getSecurityManager().checkPermission(permission);
		}
		
		/* get the value from the hashtable */
		String propValue = (String)properties.get(propName);
		if (propValue == null)
		{
			/* use the default value */
			propValue = defaultValue;
		}
		
		return propValue;
	}	
}
