/*
 * Validates an uploaded temporary file against the settings in uploadDataCheck. The extension of
 * the original name must be allowed, the file must fit the size limit and, when checking is
 * enabled, a scheduled UPLOAD job must report the content as OK. Each failed check raises a
 * BadRequestException that carries a message code and the file name or the check result.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * This servlet implementation is used to check uploaded files for binary resources. 
 * 
 */
public class BinaryResourceUploadDataServlet extends UploadDataServlet {

    private static final long	 serialVersionUID = 1L;

    private String getFileExtension( String aFileName )
        {
        String result = "";
        // Takes the text after the last dot, lower-cased and trimmed. For example, "Photo.JPG"
        // gives "jpg", while "archive." and "README" both give an empty string.
        int pos = aFileName.lastIndexOf( "." );
        if( ( pos != -1 ) && ( pos + 1 < aFileName.length() ) )
            result = aFileName.substring( pos + 1, aFileName.length() );
        return result.toLowerCase().trim();
        }
    
    private Set<String> getFileExtensions( String aFileExtensions )
        {
        Set<String> result = new HashSet<String>();
        
        if( ( aFileExtensions == null ) || ( aFileExtensions.isEmpty() ) )
            return result;
            
        // The allowed list is comma-separated, so " PNG, jpg" becomes {png, jpg}. A null or empty
        // list gives an empty set, under which every file is rejected at the check below.
        String[] extensions = aFileExtensions.split( "," );
        for( String next : extensions )
            result.add( next.toLowerCase().trim() );
            
        return result;   
        }
    
    @Override
    protected void uploadCheck( File aTempFile, String aOriginalName) throws Exception
        {
        Set<String> fileExtensions = getFileExtensions( uploadDataCheck.getAllowedFileExtensions() );
        // An entry of "*" in the allowed list accepts any extension, including none.
        if( !fileExtensions.contains( getFileExtension( aOriginalName) ) && !fileExtensions.contains("*") )
            throw new BadRequestException( "file[{{name}}] is not allowed for upload -> invalid extension" ).code( "rs.http.bad-request.illegal-file-extension").add("name",aOriginalName);
   
        // A negative allowed size switches the limit off; otherwise the limit is compared with the
        // temporary file's length in bytes.
        if( uploadDataCheck.getAllowedFileSize() >= 0 && aTempFile.length() > uploadDataCheck.getAllowedFileSize() )
            throw new BadRequestException( "file[{{name}}] is not allowed for upload -> size is too big" ).code( "rs.http.bad-request.illegal-file-size").add("name",aOriginalName);

        if( uploadDataCheck.isCheckEnabled() )
            {
            RSJob job = new RSJob();
            job.setRealm( "UPLOAD" );
            RSProperties jobProperties = new RSProperties();
            jobProperties.setProperty( "UPLOAD-FILE", aTempFile.getAbsolutePath() );
            job.setProperties( jobProperties );

            job = jobService.schedule(job);

            // wait until the job is terminated
            while( job != null && !RSJobStatus.TERMINATED.equals( job.getStatus() ) )
                {
                Thread.sleep( 1000 );
                job = (RSJob)jobService.getByID( job.getID() );
                }
            if( job == null )
                throw new Exception("can not check the uploaded data" );
            // The result is read from the job's TERMINATED property. Any value other than "OK",
            // including a missing one, is rejected with the flag and the job's ERROR property in
            // the message.
            String resultFlag = job.getProperties().getProperty( "TERMINATED" );
            if( !"OK".equals( resultFlag )  )
                throw new BadRequestException( "illegal file-content[{{info}}]" ).code( "rs.http.bad-request.illegal-file-content" ).add("info","upload-check-result: " + resultFlag + "  -> " + job.getProperty( "ERROR" ));
            }
        }
}
