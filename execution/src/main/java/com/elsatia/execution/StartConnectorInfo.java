package com.elsatia.execution;

/**
 * Simple name/type/action lookup of a start connector within a process.
 */
public interface StartConnectorInfo {

    /**
     * The start connector's label.
     *
     * @return connector label name
     */
    String getStartConnectorName();

    /**
     * The start connector's display type.
     *
     * @return connector type
     */
    String getStartConnectorType();

    /**
     * The start connector's display action.
     *
     * @return connector action
     */
    String getStartConnectorAction();
}
