// The host stand-in's asset check-out: a checked-out asset carries the user's id in jcr:content/cq:drivelock;
// only that user (or admin) may check it in, and only an asset that nobody holds may be checked out.
package host;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

final class HostAssetCheckout implements AssetCheckoutService {

    private static final String LOCK = "cq:drivelock";

    private static Node content(Asset asset) throws RepositoryException {
        return asset.adaptTo(Node.class).getNode("jcr:content");
    }

    private static String holder(Asset asset) {
        try {
            Node content = content(asset);
            return content.hasProperty(LOCK) ? content.getProperty(LOCK).getString() : null;
        } catch (RepositoryException e) {
            throw new IllegalStateException("cannot read the check-out of " + asset.getPath(), e);
        }
    }

    private static String user(Asset asset) {
        try {
            return asset.adaptTo(Node.class).getSession().getUserID();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isCheckedOut(Asset asset) {
        return holder(asset) != null;
    }

    @Override
    public boolean canCheckOut(Asset asset) {
        return holder(asset) == null;
    }

    @Override
    public boolean canCheckIn(Asset asset) {
        String holder = holder(asset);
        return holder != null && (holder.equals(user(asset)) || "admin".equals(user(asset)));
    }

    @Override
    public void checkOut(Asset asset) {
        set(asset, user(asset));
    }

    @Override
    public void checkIn(Asset asset) {
        set(asset, null);
    }

    private static void set(Asset asset, String holder) {
        try {
            Node content = content(asset);
            content.setProperty(LOCK, holder);
            content.getSession().save();
        } catch (RepositoryException e) {
            throw new IllegalStateException("cannot change the check-out of " + asset.getPath(), e);
        }
    }
}
