/*
 * A single-method test that decides whether a given message pane passes a filter.
 */
package new_build.client.view.sepboard.GUIview.controller;

public interface Filter
{
	public boolean passesFilter(MessagePane messagePane);
}
