package inc.chaos.ally.kafka.streams.meta;

/**
 * Host, port and context path of one instance of the application.
 */
public class HostStoreInfo {

  private final String host;
  private final int port;
  private final String ctxp;

  public HostStoreInfo(String host, int port, String ctxp) {
    this.host = host;
    this.port = port;
    this.ctxp = ctxp;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getCtxp() {
    return ctxp;
  }
}
