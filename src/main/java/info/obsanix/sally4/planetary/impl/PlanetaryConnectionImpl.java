/*
 * Builds a Camel SqlComponent backed by a MySQL data source from the user, password, host and db
 * properties of the "sally.planetary" managed service configuration. getPlanetarySQLComponent
 * returns that component, so it stays null until iPOJO has validated the instance and start has
 * run.
 */
package info.obsanix.sally4.planetary.impl;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import info.obsanix.sally4.planetary.PlanetaryConnection;

import org.apache.camel.component.sql.SqlComponent;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This services provides a connection to the Planetary MYSQL Server.
 */
@Component (managedservice = "sally.planetary")
@Provides
@Instantiate
public class PlanetaryConnectionImpl implements PlanetaryConnection {

    // Set by iPOJO from the configuration key "user"; the three fields below work the same way.
    @Property (name = "user")
    String user;

    @Property (name = "password")
    String password;

    @Property (name = "host")
    String host;

    @Property (name = "db")
    String db;

    Logger log;

    SqlComponent sqlComponent;

    public PlanetaryConnectionImpl() {
        super();
    }

    @Override
    public SqlComponent getPlanetarySQLComponent() {
        return sqlComponent;
    }

    // Runs each time the instance becomes valid and replaces any earlier SqlComponent.
    @Validate
    public void start() {
        log = LoggerFactory.getLogger(this.getClass());
        sqlComponent = new SqlComponent();

        MysqlDataSource ds = new MysqlDataSource();
        ds.setUser(user);
        ds.setPassword(password);
        ds.setServerName(host);
        ds.setDatabaseName(db);

        // The password is left out of this log line.
        log.info("connecting to " + user + "@" + host + ":" + db);

        sqlComponent.setDataSource(ds);
    }

}
