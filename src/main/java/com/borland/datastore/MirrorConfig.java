/*
 * Groups a mirror's settings, properties, location and status together.
 */
package com.borland.datastore;

import java.util.Properties;

public class MirrorConfig {
  AnchorHeader settings;
  Properties properties;
  String location;
  MirrorStatus status;
}
