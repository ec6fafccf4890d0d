/*
 * Marker for client input listeners that run as a Runnable; it adds no methods.
 */
package new_build.models.client_interfaces;

public interface ClientInputListener extends Runnable{
}
