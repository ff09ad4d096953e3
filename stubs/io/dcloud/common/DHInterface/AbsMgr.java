/*
 * Stand-in for the H5+ runtime's manager that it hands to a plug-in's init. The plug-in calls
 * none of its members.
 */
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
}
