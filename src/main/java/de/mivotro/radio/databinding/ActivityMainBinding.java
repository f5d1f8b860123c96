/*
 * Binds the main screen's layout to typed fields. inflate builds the layout with no parent and
 * passes its root LinearLayout to the private constructor. The constructor looks up each child
 * view by id once and keeps it in a public final field. Callers show getRoot() and then use the
 * fields directly, without further lookups.
 */
package de.mivotro.radio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import de.mivotro.radio.R;

/** View binding for layout/activity_main.xml, in the form the binding generator writes. */
public final class ActivityMainBinding {
    /**
     * Root of the inflated tree, returned by getRoot. It is private, so callers reach it only
     * through that accessor.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView badgeText;
    @NonNull public final BottomNavigationView bottomNav;
    @NonNull public final LinearLayout contentContainer;
    @NonNull public final MaterialCardView heroCard;
    @NonNull public final ImageView heroImage;
    @NonNull public final TextView heroSubtitle;
    @NonNull public final TextView heroTitle;
    @NonNull public final MaterialButton playPauseButton;
    @NonNull public final MaterialCardView playerCard;
    @NonNull public final ImageView playerCover;
    @NonNull public final TextView playerSubtitle;
    @NonNull public final TextView playerTitle;
    @NonNull public final NestedScrollView scrollView;
    @NonNull public final TextView sectionTitle;
    @NonNull public final MaterialToolbar toolbar;

    /**
     * The fields are non-null only if the layout has every id, because findViewById returns null
     * for an id it cannot find. An id renamed in the layout must be renamed here too.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        badgeText = rootView.findViewById(R.id.badgeText);
        bottomNav = rootView.findViewById(R.id.bottomNav);
        contentContainer = rootView.findViewById(R.id.contentContainer);
        heroCard = rootView.findViewById(R.id.heroCard);
        heroImage = rootView.findViewById(R.id.heroImage);
        heroSubtitle = rootView.findViewById(R.id.heroSubtitle);
        heroTitle = rootView.findViewById(R.id.heroTitle);
        playPauseButton = rootView.findViewById(R.id.playPauseButton);
        playerCard = rootView.findViewById(R.id.playerCard);
        playerCover = rootView.findViewById(R.id.playerCover);
        playerSubtitle = rootView.findViewById(R.id.playerSubtitle);
        playerTitle = rootView.findViewById(R.id.playerTitle);
        scrollView = rootView.findViewById(R.id.scrollView);
        sectionTitle = rootView.findViewById(R.id.sectionTitle);
        toolbar = rootView.findViewById(R.id.toolbar);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // The cast needs the layout's root element to be a LinearLayout. The tree comes back
        // detached, so the caller still has to attach getRoot(), for example through
        // setContentView.
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
