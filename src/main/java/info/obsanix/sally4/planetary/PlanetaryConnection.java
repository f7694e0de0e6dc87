package info.obsanix.sally4.planetary;

import org.apache.camel.component.sql.SqlComponent;

/**
 * This services provides a connection to the Planetary MYSQL Server.
 */
public interface PlanetaryConnection {

    /**
     * @return a instance of {@link SqlComponent} connected to Planetary DB.
     */
    public SqlComponent getPlanetarySQLComponent();
}
