package enums;

/**
 * Kinds of failure the client logs; Logger.log(StandardError, Throwable) gives each its message.
 */
public enum StandardError {
    SERVER, CONNECTION, SYSTEM, JAVA, FILE, DATA, MARKING
}
