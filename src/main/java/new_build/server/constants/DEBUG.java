/*
 * Compile-time boolean switches, all set to true, for server debugging and database use.
 */
package new_build.server.constants;

public class DEBUG {

	public static final boolean SERVER_DEBUG_MESSAGES = true;

	public static final boolean SERVER_DEBUG_ASSERTIONS = true;

	public static final boolean USE_DATABASE_INFORMATION = true;
}
