package com.vmware.hms.db.entities;

import java.util.UUID;

/**
 * A site paired with this one.
 */

public interface PeerSiteEntity {

    /**
     * @return the unique id of the site
     */
    UUID getUuid();

    /**
     * @return the managed object value of the site
     */
    String getMoValue();

    /**
     * @return the site name
     */
    String getServerName();

}
