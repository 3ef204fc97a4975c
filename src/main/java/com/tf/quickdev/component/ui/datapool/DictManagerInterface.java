/*
 * Contract for dictionary cache versions: marking tables changed, reading the newest stamp, and
 * listing cache names and their stamps.
 */
package com.tf.quickdev.component.ui.datapool;

import java.util.List;
import java.util.Map;

public interface DictManagerInterface {

    void modifyDictVersion(String tableNameCommaStr);

    String getMaxStampVersion();

    List getAllDictName();

    Map getAllDictName2StampVersionMap();
}
