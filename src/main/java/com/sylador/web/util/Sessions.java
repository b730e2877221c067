package com.sylador.web.util;

import org.eclipse.jetty.server.session.DatabaseAdaptor;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.JDBCSessionDataStore;
import org.eclipse.jetty.server.session.JDBCSessionDataStoreFactory;
import org.eclipse.jetty.server.session.SessionHandler;

public class Sessions {

    /**
     * A session handler whose sessions are kept by Jetty's JDBC session store at the given URL,
     * so they survive a restart.
     */
    public static SessionHandler sqlSessionHandler(String driver, String url) {
        SessionHandler sessionHandler = new SessionHandler();
        DefaultSessionCache sessionCache = new DefaultSessionCache(sessionHandler);
        DatabaseAdaptor databaseAdaptor = new DatabaseAdaptor();
        databaseAdaptor.setDriverInfo(driver, url);
        JDBCSessionDataStoreFactory storeFactory = new JDBCSessionDataStoreFactory();
        storeFactory.setDatabaseAdaptor(databaseAdaptor);
        JDBCSessionDataStore.SessionTableSchema tableSchema = new JDBCSessionDataStore.SessionTableSchema();
        // the table in the URL's own database: with no catalog, MariaDB looks in every database
        tableSchema.setCatalogName(JDBCSessionDataStore.SessionTableSchema.INFERRED);
        storeFactory.setSessionTableSchema(tableSchema);
        sessionCache.setSessionDataStore(storeFactory.getSessionDataStore(sessionHandler));
        sessionHandler.setSessionCache(sessionCache);
        sessionHandler.setHttpOnly(true);
        return sessionHandler;
    }
}
