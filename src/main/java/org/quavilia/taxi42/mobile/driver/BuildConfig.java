package org.quavilia.taxi42.mobile.driver;

import org.quavilia.taxi42.mobile.driver.transport.ServerAddress;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.quavilia.taxi42.mobile.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taxi42";
  public static final int VERSION_CODE = 535;
  public static final String VERSION_NAME = "5.35";
  public static final ServerAddress[] SERVERS = {
          new ServerAddress("Сервер 1","primary.dispatch.example",55560),
          new ServerAddress("Сервер 2","secondary.dispatch.example",55560),
  };
}
