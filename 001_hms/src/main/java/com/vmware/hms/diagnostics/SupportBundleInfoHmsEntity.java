/*
 * Persists an HMS support bundle together with the task that created it, the time it was requested
 * and its HBR child records. The children are saved and loaded with it through cascade and eager
 * fetch. The deletion fields are only read here: isDeleted starts false, timeDeletionRequested and
 * moIdTaskDelete start null, and this class has no setters for them. getHmsSupportBundleInfo turns
 * the record back into a binding object and rebuilds each child.
 */
package com.vmware.hms.diagnostics;

import com.vmware.vim.binding.hms.DiagnosticsManager.HbrSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.HmsSupportBundleInfo;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

@Entity
public class SupportBundleInfoHmsEntity extends SupportBundleInfoEntity {

    // post-delete, not actual, but we don't want to lose the traces.
    private boolean isDeleted = false;

    /**
     * mappedBy makes SupportBundleInfoHbrEntity.fkHmsBundle the owning side; each child gets a
     * reference to this entity when it is built, so that link is set.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "fkHmsBundle")
    private final Collection<SupportBundleInfoHbrEntity> hbrBundles;
    private final Date timeRequested;
    private final String moIdTaskCreation;

    private Date timeDeletionRequested;

    private String moIdTaskDelete;

    public SupportBundleInfoHmsEntity(final HmsSupportBundleInfo bi, final String moIdTaskCreation,
            final Date timeRequested) {
        // The inherited key, time, size and md5 come from bi; the task id and request time are
        // stored only in this subclass.
        super(bi.key, bi.timeCreated, bi.size, bi.md5);

        this.moIdTaskCreation = moIdTaskCreation;
        this.timeRequested = timeRequested;

        // 'External' HBR bundles
        this.hbrBundles = new LinkedList<>();
        // A null hbrBundles array leaves an empty list, not null; each child receives this entity
        // while it is still being constructed.
        if (bi.hbrBundles != null) {
            for (final HbrSupportBundleInfo hbrInfo : bi.hbrBundles) {
                SupportBundleInfoHbrEntity hbrBundle = new SupportBundleInfoHbrEntity(hbrInfo, this);
                hbrBundles.add(hbrBundle);
            }
        }
    }

    @SuppressWarnings("unused")
    SupportBundleInfoHmsEntity() {
        // No-argument constructor for JPA; it runs the main constructor on an empty binding object
        // with a null task id and a null request time.
        this(new HmsSupportBundleInfo(), null, null);
    }

    public Date getTimeRequested() {
        return timeRequested;
    }

    public String getMoIdTaskCreation() {
        return moIdTaskCreation;
    }

    /**
     * @return the timeDeletionRequested
     */
    public Date getTimeDeletionRequested() {
        return timeDeletionRequested;
    }

    public String getMoIdTaskDelete() {
        return moIdTaskDelete;
    }

    /**
     * @return the isDeleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * @return the hbrBundles
     */
    public Collection<SupportBundleInfoHbrEntity> getHbrBundles() {
        return hbrBundles;
    }

    public HmsSupportBundleInfo getHmsSupportBundleInfo() {
        // The last constructor argument is passed as null, so the returned info holds no value in
        // that position.
        HmsSupportBundleInfo res = new HmsSupportBundleInfo(super.key_,
                super.timeCreated, super.size_, super.md5,
                getHbrBundlesAsArray(), null);
        return res;
    }

    private HbrSupportBundleInfo[] getHbrBundlesAsArray() {
        HbrSupportBundleInfo[] res = null;
        // With no children this gives an empty array; the result is null only if hbrBundles is
        // null. Entries follow the collection's iteration order.
        if (this.hbrBundles != null) {
            res = new HbrSupportBundleInfo[this.hbrBundles.size()];
            int i = 0;
            for (SupportBundleInfoHbrEntity b : this.hbrBundles) {
                res[i++] = b.getHbrSupportBundleInfo();
            }
        }
        return res;
    }
}
