package velroren.fantasiachat;

/**
 * Implemented by the activity that hosts DialogNewProjectFragment. The dialog calls it when it is
 * dismissed, so the stored colours show at once.
 */
public interface RefreshView {

    void OnDismissDialog();

}
