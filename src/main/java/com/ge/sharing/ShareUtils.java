/*
 * Shares one or more local files through the Android chooser, launched from the Qt activity. share
 * sends a single path through ACTION_SEND and several paths through ACTION_SEND_MULTIPLE. Each
 * file becomes a content URI from FileProvider under the authority "package name + .fileprovider",
 * which has to match a provider declared for the app. Both paths report success only when some app
 * can take the intent and the chooser was started; any exception is printed and turned into false.
 */
package com.ge.sharing;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.qtproject.qt.android.QtNative;

public class ShareUtils
{  
    /**
     * Nothing here needs an instance, so callers use the static share method.
     */
    protected ShareUtils()
    {       
    }
    
    /**
     * fileNames must be non-null, and an empty array returns false. Returns false when there is no
     * Qt activity, because every URI lookup and every launch needs that activity.
     */
    public static boolean share(String[] fileNames, String dialogTitle)
    {
        if (QtNative.activity() == null) 
        {
            return false;
        }
        
        if (fileNames.length == 1) 
        {
          return shareSingle(fileNames[0], dialogTitle);
        }
        else if (fileNames.length > 1)
        {
          return shareMulti(fileNames, dialogTitle);
        }
        else 
        {
          return false;
        }
    }
    
    private static boolean shareSingle(String filePath, String dialogTitle)
    {
        try
        {      
            final Intent intent = new Intent(Intent.ACTION_SEND);
            
            // Lets the receiving app read the content URI without holding storage permission of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);            
            File file = new File(filePath);
            // Throws IllegalArgumentException for a file outside the provider's configured paths;
            // the catch below turns that into false.
            Uri fileUri = FileProvider.getUriForFile(QtNative.activity(), QtNative.activity().getPackageName() + ".fileprovider", file);          
            // The title is used both as the shared text and as the chooser title.
            intent.putExtra(Intent.EXTRA_TEXT, dialogTitle);
            
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Any MIME type, so receivers are not filtered by the kind of file.
            intent.setType("*/*");            
                        
            // Null means no installed app handles the intent, and starting it anyway would throw
            // ActivityNotFoundException.
            if (intent.resolveActivity(QtNative.activity().getPackageManager()) != null) 
            {                
                QtNative.activity().startActivity(Intent.createChooser(intent, dialogTitle));
                return true;
            }
            else 
            {
                return false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        } 
    }
    
    /**
     * Builds every URI before anything is launched, so one bad path stops the whole share and
     * returns false.
     */
    private static boolean shareMulti(String[] fileNames, String dialogTitle)
    {           
        try
        {      
            File file;
            ArrayList<Uri> uris = new ArrayList<Uri>();
            
            for (int i =0 ; i < fileNames.length; i++) 
            {
            	file = new File(fileNames[i]);            
                Uri fileUri = FileProvider.getUriForFile(QtNative.activity(), QtNative.activity().getPackageName() + ".fileprovider", file);
                uris.add(fileUri);
            }          
                
            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("*/*");

            if (intent.resolveActivity(QtNative.activity().getPackageManager()) != null) 
            {
                QtNative.activity().startActivity(Intent.createChooser(intent, dialogTitle));
                return true;                
            }
            else 
            {   
                return false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            
            return false;
        }        
    }
}
