/*
 * JDBC and Spring transaction helpers: closing connections and result sets with a logged warning
 * instead of an exception, expanding a collection marker in an SQL template into one ? per
 * element, and opening a new serializable transaction.
 */
package de.welreren.rs.core.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class JDBCUtil {


    /**
     * Marker that compileCollectionTemplateToPlaceholders replaces with the comma-separated JDBC
     * placeholders.
     */
    public static final String SQL_TEMPLATE_COLLECTION_PLACEHOLDER = "{{}}";
    public static final String JDBC_PLACEHOLDER = "?";

    /**
     * aLog must not be null, because a failed close is reported through it.
     */
    public static void closeSilently(Connection aConnection, Log aLog) {
        try {            
            if (aConnection != null) {
                aConnection.close();
            }
        } catch (Exception e) {
            aLog.warn( "can't close db-connection", e );
        }
    }
    
    public static void closeSilently(ResultSet aResultSet, Log aLog) {
        try {            
            if (aResultSet != null) {
                aResultSet.close();
            }
        } catch (Exception e) {
            aLog.warn( "can't close result-set", e );
        }
    }

    /**
     * A null or empty collection returns aEmptyCollectionResult unchanged; otherwise every {{}} is
     * replaced by placeholders joined with ", " by CoreUtil.asString, so id in ({{}}) with three
     * elements becomes id in (?, ?, ?).
     */
    public static String compileCollectionTemplateToPlaceholders(String aTemplate, String aEmptyCollectionResult, Collection<?> aCollection) {
        if (aCollection == null || aCollection.isEmpty()) {
            return aEmptyCollectionResult;
        }
        return aTemplate.replace( SQL_TEMPLATE_COLLECTION_PLACEHOLDER, asJDBCPlaceholdersString( aCollection ) );
    }

    private static String asJDBCPlaceholdersString(Collection<?> aCollection) {
        if (aCollection == null || aCollection.isEmpty()) {
            return "";
        }

        List<String> jdbcPlaceholders = new ArrayList<String>();

        for (int i = 0; i < aCollection.size(); i++) {
            jdbcPlaceholders.add( JDBC_PLACEHOLDER );
        }

        return CoreUtil.asString( jdbcPlaceholders );
    }
    
    /**
     * REQUIRES_NEW suspends any current transaction and starts a fresh SERIALIZABLE one; the
     * caller must commit or roll back the returned status through the same manager.
     */
    public static TransactionStatus getTransaction(AbstractPlatformTransactionManager aTXManager, boolean aReadOnly ) throws Exception{
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior( TransactionDefinition.PROPAGATION_REQUIRES_NEW );
        def.setIsolationLevel( Isolation.SERIALIZABLE.value());
        def.setReadOnly( aReadOnly );
        return aTXManager.getTransaction( def );
    }

}
