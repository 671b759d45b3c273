/* Stand-in for the host platform's entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    String getAlias();

    String getDBRouteKey();
}
