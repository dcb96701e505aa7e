/*
 * Holds a ConfigSource and three model path constants, each formed by putting translate, custom or
 * base into "com.google.mlkit.%s.models", e.g. "com.google.mlkit.translate.models"; the
 * constructor only stores the config.
 */
package mlkit.models;

import config.ConfigSource;

import logging.TagLogger;

public class ModelFileHelper {

    public static final TagLogger logger = new TagLogger("ModelFileHelper", "");

    public static final String translateModelsPath = String.format("com.google.mlkit.%s.models", "translate");

    public static final String customModelsPath = String.format("com.google.mlkit.%s.models", "custom");

    public static final String baseModelsPath = String.format("com.google.mlkit.%s.models", "base");

    public final ConfigSource modelStore;


    public ModelFileHelper(ConfigSource config) {
        this.modelStore = config;
    }
}
