/*
 * Main screen: a toolbar with a navigation drawer, a three-tab pager of messages, contacts and
 * payments, and a floating button. Unread state comes from TrsCache counts. It shows as a dot
 * image after the Messages and Payments tab titles and as a "+N" badge on the drawer's Events
 * item, and these are recomputed on resume and whenever an Otto saved or viewed event arrives.
 * Sync events drive the connection state in the drawer footer. The drawer items, the profile
 * header and the button all navigate through moveTo with a view-state constant, and an incoming
 * intent that carries a payment id switches to the Payments tab.
 */
package coin.crypto.eon.chatClient.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.components.MaterialDrawerFooter;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.chatClient.events.EventSavedEvent;
import coin.crypto.eon.chatClient.events.EventViewedEvent;
import coin.crypto.eon.chatClient.events.MessageSavedEvent;
import coin.crypto.eon.chatClient.events.MessageViewedEvent;
import coin.crypto.eon.chatClient.events.NeedSyncRestartEvent;
import coin.crypto.eon.chatClient.events.PaymentSavedEvent;
import coin.crypto.eon.chatClient.events.PaymentViewedEvent;
import coin.crypto.eon.chatClient.events.SyncEvent;
import coin.crypto.eon.chatClient.fragments.ContactsFragment;
import coin.crypto.eon.chatClient.fragments.MessagesOverviewFragment;
import coin.crypto.eon.chatClient.fragments.PaymentsFragment;
import coin.crypto.eon.chatClient.storage.TrsCache;
import coin.crypto.eon.peerClient.PeerClient;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private static final String LOG_TAG = "MainActivity";

    private ViewPager _viewPager;
    private TabLayout _tabLayout;
    private MaterialDrawerFooter _drawerFooter;
    private ImageSpan _unreadImageSpan;

    /**
     * Pager adapter that holds fragments and titles in two parallel lists, which addFragment keeps
     * equal in length. The order of addFragment calls is the tab order, and a position past the
     * end throws IndexOutOfBoundsException.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before myAccountId is read for the profile item and for the fragments below.
        init(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        IProfile profile = new ProfileDrawerItem().withName(getString(R.string.me)).withEmail(myAccountId).withIcon(R.drawable.profile);

        TypedValue tv = new TypedValue();
        // With resolveRefs set to true, a color attribute resolves to its ARGB value in tv.data,
        // which then becomes the header background.
        getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        int accentColor = tv.data;

// Create the AccountHeader
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withSavedInstance(savedInstanceState)
                .withCompactStyle(true)
                .withAccountHeader(R.layout.material_drawer_header_custom)
                .withHeaderBackground(new ColorDrawable(accentColor))
                .addProfiles(profile)
                .withSelectionListEnabled(false)
                .withCloseDrawerOnProfileListClick(true)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        // Clicking the header selection view and changing the profile both open
                        // the profile screen, and returning true marks the click as handled.
                        moveToProfileActivity();
                        return true;
                    }
                })
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        moveToProfileActivity();
                        return true;
                    }
                })
                .build();

        // Inflated with no parent, because the drawer takes it as its sticky footer; the field is
        // kept so that updateDrawerFooter can change its connection state later.
        _drawerFooter = (MaterialDrawerFooter) getLayoutInflater().inflate(R.layout.material_drawer_footer, null, false);
        // Create the Drawer
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult) //set the AccountHeader we created earlier for the header
                .withStickyFooter(_drawerFooter)
                .withStickyFooterShadow(false)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.Events)
                                .withIcon(R.drawable.ic_bell_ring_outline)
                                .withIdentifier(VIEW_STATE_EVENTS)
                                .withSelectable(false)
                                .withBadge("")
                                .withBadgeStyle(new BadgeStyle().withTextColorRes(R.color.eon_gray).withColorRes(R.color.eon_new_message)),
                        new PrimaryDrawerItem().withName(R.string.Black_list).withIcon(R.drawable.ic_block_helper).withIdentifier(VIEW_STATE_BLACK_LIST).withSelectable(false).withBadgeStyle(new BadgeStyle()),
                        new PrimaryDrawerItem().withName(R.string.Logout).withIcon(R.drawable.ic_logout).withIdentifier(VIEW_STATE_LOGOUT).withSelectable(false),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.Help).withIcon(R.drawable.ic_action_help).withIdentifier(VIEW_STATE_HELP).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.Feedback).withIcon(R.drawable.ic_action_feedback).withIdentifier(VIEW_STATE_FEEDBACK).withSelectable(false)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard each time the drawer opens.
                        ChatTools.hideKeyboard(MainActivity.this);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Each item's identifier is a view-state constant, so the long identifier
                        // is narrowed back to int and passed straight to moveTo. Returning false
                        // leaves the library's default click handling in place.
                        int newViewState = (int) drawerItem.getIdentifier();
                        moveTo(newViewState);
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .withSelectedItem(-1)
                .build();

        new com.mikepenz.materialize.util.KeyboardUtil(this, drawer.getSlider()).enable();
        drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

        setupViewPager();
        _tabLayout = findViewById(R.id.tabs);
        _tabLayout.setupWithViewPager(_viewPager);
        Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_dot_unread);
        // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic size.
        // The one span instance is reused for both tab titles.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        _unreadImageSpan = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);

        FloatingActionButton btnAddContact = findViewById(R.id.fab);
        btnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 2 is the Payments tab, the third fragment added in setupViewPager. On that
                // tab the button creates a payment, and on the other tabs it opens contact search.
                if (_viewPager.getCurrentItem() == 2) {
                    moveTo(VIEW_STATE_PAYMENT_CREATE);
                } else {
                    moveTo(VIEW_STATE_CONTACT_SEARCH);
                }
            }
        });
        setTitle(R.string.Will_Messenger);

        // Called last, once the pager exists, so that a payment intent can select its tab.
        checkIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered only while the screen is resumed and are released in onPause.
        // The titles, badge and footer are refreshed here because counts and connection may have
        // changed while the screen was in the background.
        brNewMessageRegister();
        brNewEventRegister();
        brNewPaymentRegister();
        updateMessagesTabTitle();
        updatePaymentsTabTitle();
        updateEventsBadge();
        updateDrawerFooter(ChatApp.getApp().isPeerConnected ? MaterialDrawerFooter.State.syncOk : MaterialDrawerFooter.State.syncFailed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        brNewMessageUnregister();
        brNewEventUnregister();
        brNewPaymentUnregister();
    }

    private void setupViewPager() {
        _viewPager = findViewById(R.id.viewpager);
        Adapter adapter = new Adapter(getSupportFragmentManager());
        // The add order fixes the tab indices: 0 Messages, 1 Contacts, 2 Payments.
        // updateMessagesTabTitle, updatePaymentsTabTitle, the button and checkIntent all rely on
        // these indices.
        adapter.addFragment(MessagesOverviewFragment.newInstance(myAccountId), getString(R.string.Messages));
        adapter.addFragment(ContactsFragment.newInstance(myAccountId), getString(R.string.Contacts));
        adapter.addFragment(PaymentsFragment.newInstance(), getString(R.string.Payments));
        _viewPager.setAdapter(adapter);
    }

    private void moveToProfileActivity() {
        moveTo(VIEW_STATE_PROFILE);
        // The drawer is closed 200 ms after moveTo, posted on a Handler of the current thread, and
        // only if the drawer still exists at that point.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (drawer != null) {
                    drawer.closeDrawer();
                }
            }
        }, 200);
    }

    private void updateMessagesTabTitle() {
        // Shows the unread dot when TrsCache reports at least one message not yet viewed.
        updateTabTitle(_tabLayout.getTabAt(0), getString(R.string.Messages), TrsCache.Instance().getNotViewedMsgsCount() > 0);
    }

    private void updatePaymentsTabTitle() {
        updateTabTitle(_tabLayout.getTabAt(2), getString(R.string.Payments), TrsCache.Instance().getNotViewedPaysCount() > 0);
    }

    /**
     * The title always gets a trailing space, and with showPoint the image span covers that one
     * space. For "Messages" (8 chars) the text is 9 chars and the span covers [8, 9). A null tab,
     * which getTabAt returns for a bad index, is ignored.
     */
    private void updateTabTitle(TabLayout.Tab tab, String title, boolean showPoint) {
        if (tab != null) {
            SpannableString sb = new SpannableString(title + " ");
            if (showPoint) {
                sb.setSpan(_unreadImageSpan, title.length(), title.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tab.setText(sb);
        }
    }

    private void updateDrawerFooter(MaterialDrawerFooter.State state) {
        if (_drawerFooter != null) {
            // The null check covers calls made before the footer is inflated. The footer shows the
            // state together with the current peer from PeerClient.
            _drawerFooter.setConnected(state, PeerClient.Instance().getPeer());
        }
    }

    private void updateEventsBadge() {
        if (drawer != null) {
            // A count of 3 gives "+3", and a count of 0 gives a null text instead of "+0".
            long cnt = TrsCache.Instance().getNotViewedEventsCount();
            String s = cnt > 0 ? "+" + String.valueOf(cnt) : null;
            drawer.updateBadge(VIEW_STATE_EVENTS, new StringHolder(s));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        // Only the presence of the extra matters. The default 0 means no payment, and the id value
        // is used for nothing beyond switching to the Payments tab.
        long paymentId = intent.getLongExtra(Params.PAYMENT_ID, 0);
        if (paymentId != 0 && _viewPager != null) {
            _viewPager.setCurrentItem(2);
        }
    }

    @Override
    @Subscribe
    public void onErrorEvent(ErrorEvent e) {
        super.onErrorEvent(e);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent e) {
        // A start shows syncing. An end shows ok or failed from ChatApp's isPeerConnected flag, by
        // the same rule onResume uses.
        if (e.isStarted()) {
            updateDrawerFooter(MaterialDrawerFooter.State.syncing);
        } else {
            updateDrawerFooter(ChatApp.getApp().isPeerConnected ? MaterialDrawerFooter.State.syncOk : MaterialDrawerFooter.State.syncFailed);
        }
    }

    @Override
    @Subscribe
    public void onNeedSyncRestartEvent(NeedSyncRestartEvent e) {
        super.onNeedSyncRestartEvent(e);
    }

    @Subscribe
    public void onMessageSaved(MessageSavedEvent e) {
        // Both message events recompute the dot from the TrsCache count rather than adjusting a
        // local counter. The payment and event handlers below do the same for their tab and badge.
        updateMessagesTabTitle();
    }

    @Subscribe
    public void onMessageViewed(MessageViewedEvent e) {
        updateMessagesTabTitle();
    }

    @Subscribe
    public void onPaymentSaved(PaymentSavedEvent e) {
        updatePaymentsTabTitle();
    }

    @Subscribe
    public void onPaymentViewed(PaymentViewedEvent e) {
        updatePaymentsTabTitle();
    }

    @Subscribe
    public void onEventSaved(EventSavedEvent e) {
        updateEventsBadge();
    }

    @Subscribe
    public void onEventViewed(EventViewedEvent e) {
        updateEventsBadge();
    }
}
