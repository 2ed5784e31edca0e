/* Stand-in for the telemetry client library: anything that can be put into an upload (in the
 * common data format). Serialised with Jackson when uploaded. */
package com.vmware.ph.client.api.commondataformat.types;

public interface CdfAble {
}
