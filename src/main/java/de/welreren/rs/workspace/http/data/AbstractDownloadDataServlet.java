package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.data.DataReaderFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This class is used to provide an abstract servlet for the download of stored data.
 */
public abstract class AbstractDownloadDataServlet extends HttpServlet {

    private static final long	 serialVersionUID = 1L;

    protected Log log	= LogFactory.getLog( getClass() );

    /**
     * Copy buffer size: 64 * 1024 = 65536 bytes.
     */
    protected final static int k64 = 64 * 1024; // 64k

    /**
     * Assigned on every request in doGet before processItem is called.
     */
    protected DataReaderFactory<StorageItem>   dataReaderFactory;

    /**
     * Subclasses override this to send a real MIME type.
     */
    protected String getContentType( )
        {
        return "unknown";
        }
    
    abstract protected void processItem( HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx )
              throws Exception;

    /**
     * Allows access only if the current user has the role ROLE_RS_USER.
     */
    protected void checkSecurityContext( )
            throws Exception
    {
        // Only the exact authority string "ROLE_RS_USER" grants access. No authentication, or any
        // other role, ends in a 401 from doGet.
        SecurityContext ctx = SecurityContextHolder.getContext();
        Authentication auth = ctx.getAuthentication();
        if( auth != null )
            {
            for( GrantedAuthority next : auth.getAuthorities() )
                {
                if( next.getAuthority().equals("ROLE_RS_USER") )
                    return;
                }
            }
        throw new BadCredentialsException("unauthorized access" );
    }

    /**
     * Gets the parameter with the specified name and returns its single item.
     * In case that there are multiple items for the parameter, only the
     * first item will be returned.
     *
     * @return the result.
     * @throws Exception in case of an error.
     */
    protected String getParameter( Map aParameterMap, String aKey, String aErrorMessage )
              throws Exception
        {
        // A null map, a missing key, an empty value array and an empty first value all give the
        // same BadRequestException, which doGet turns into a 400.
        if( aParameterMap == null )
            {
            throw new BadRequestException(aErrorMessage );
            }

        // Servlet parameter maps hold String[] values. Only the first one is used.
        String[] values = (String[]) aParameterMap.get(aKey);

        if( values == null || values.length == 0 )
            {
            throw new BadRequestException( aErrorMessage );
            }

        String result = values[0];

        if( ( result == null ) || ( result.length() == 0 ) )
            {
            throw new BadRequestException( aErrorMessage );
            }

        return result;
        }

    /**
     * Gets the optional parameter with the specified name and returns its single item.
     * In case that there are multiple items for the parameter, only the
     * first item will be returned. In case that the parameter does not exist, <code>null</code>
     * will be returned.
     *
     * @return the result.
     */
    protected String getOptionalParameter( Map aParameterMap, String aKey )
        {
        return getOptionalParameter( aParameterMap, aKey, null );
        }

    /**
     * Gets the optional parameter with the specified name and returns its single item.
     * In case that there are multiple items for the parameter, only the
     * first item will be returned. In case that the parameter does not exist or is empty,
     * the default will be returned.
     *
     * @return the result.
     */
    protected String getOptionalParameter( Map aParameterMap, String aKey, String aDefault )
        {
        // The same cases as in getParameter return the default here instead of throwing.
        if( aParameterMap == null )
            {
            return aDefault;
            }

        String[] values = (String[]) aParameterMap.get(aKey);

        if( values == null || values.length == 0 )
            {
            return aDefault;
            }

        String result = values[0];

        if( ( result == null ) || ( result.length() == 0 ) )
            {
            return aDefault;
            }

        return result;
        }

    protected boolean isIE( HttpServletRequest aRequest,
                            HttpServletResponse aResponse )
        {
        String userAgent = aRequest.getHeader( "User-Agent" );

        // Case-insensitive substring match on "MSIE" in the User-Agent. A missing header counts as
        // not IE.
        if( ( userAgent != null ) && (userAgent.toUpperCase().indexOf( "MSIE" ) != -1 ) )
            {
            return true;
            }

        return false;
        }

    protected void setResponseHeader( HttpServletRequest aRequest,
                                      HttpServletResponse aResponse )
        {
        // Forbids caching. An Expires date of 0 is the epoch, so the response is already expired.
        aResponse.setHeader("Cache-Control", "no-store");
        aResponse.setHeader("Pragma", "no-cache");
        aResponse.setDateHeader("Expires", 0);

        aResponse.setContentType( getContentType() );
        }

    @Override
    public void doGet( HttpServletRequest  aRequest,
                       HttpServletResponse aResponse )
            throws ServletException, IOException
    {
        // Headers are set before the security check, so error responses also carry them.
        setResponseHeader( aRequest, aResponse );
        try
        {
            checkSecurityContext();
            WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext( getServletContext() );

            dataReaderFactory = (DataReaderFactory<StorageItem>)ctx.getBean("dataReaderFactory");

            processItem( aResponse, aRequest.getParameterMap(), ctx );

        }
        catch( BadCredentialsException aEx )
            {
            // Handlers go from specific to general: bad credentials give 401, bad requests give
            // 400, and anything else gives 500. The exception message is sent to the client.
            aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, aEx.getMessage() );
            log.error( aEx.getMessage(), aEx );
            }
        catch( BadRequestException aEx )
            {
            aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, aEx.getMessage() );
            log.error( aEx.getMessage(), aEx );
            }
        catch( Exception aEx )
            {
            aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, aEx.getMessage() );
            log.error( aEx.getMessage(), aEx );
            }
        }
    }
