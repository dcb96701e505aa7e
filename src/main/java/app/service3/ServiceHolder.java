/*
 * Pairs a ConfigSource with the logger named "common"; both are fixed at construction and exposed
 * as final fields.
 */
package app.service3;

import logging.Logger;
import logging.LoggerFactory;

import config.ConfigSource;

public final class ServiceHolder {
   public final ConfigSource client;
   public final Logger logger;

   public ServiceHolder(ConfigSource client) {
      Logger logger = LoggerFactory.getLogger("common");
      this.client = client;
      this.logger = logger;
   }
}
