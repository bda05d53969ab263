package com.elsatia.restlet.client;

import com.elsatia.util.LogUtil;
import com.elsatia.util.retry.RetryStrategy;

import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Sends requests with retries.
 */
public final class ClientUtil {

  private static final Logger LOG = LogUtil.getLogger(ClientUtil.class);

  private ClientUtil() {
  }

  /**
   * Sends the request and returns the response. When no HTTP answer is received, or the server answers with a 5xx
   * status, the request is sent again as long as the strategy allows; the last response is returned.
   *
   * @throws GeneralSecurityException when the exchange failed on a security check, such as an untrusted certificate
   */
  public static Response handle(Client client, Request request, RetryStrategy retryStrategy)
      throws GeneralSecurityException {
    long start = System.currentTimeMillis();
    int retryNumber = 0;
    while (true) {
      Response response = client.handle(request);
      Status status = response.getStatus();
      GeneralSecurityException securityFailure = findSecurityFailure(status.getThrowable());
      if (securityFailure != null) {
        throw securityFailure;
      }
      if (!status.isConnectorError() && !status.isServerError()) {
        return response;
      }
      retryNumber++;
      if (!retryStrategy.shouldRetry(retryNumber, System.currentTimeMillis() - start)) {
        return response;
      }
      Level level = retryStrategy.getFailureLogLevel(retryNumber);
      if (LOG.isLoggable(level)) {
        LOG.log(level, "Request " + request + " failed (" + ResponseUtil.getMessage(status) + "), retry " + retryNumber,
            status.getThrowable());
      }
      try {
        Thread.sleep(retryStrategy.getWaitMillis(retryNumber));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return response;
      }
    }
  }

  private static GeneralSecurityException findSecurityFailure(Throwable t) {
    for (Throwable cause = t; cause != null && cause != cause.getCause(); cause = cause.getCause()) {
      if (cause instanceof GeneralSecurityException) {
        return (GeneralSecurityException) cause;
      }
    }
    return null;
  }
}
