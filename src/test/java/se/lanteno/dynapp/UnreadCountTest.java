package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import dynappserver.DynappServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.lanteno.dynapp.signature.SignatureStore;

@RunWith(RobolectricTestRunner.class)
public class UnreadCountTest {

    @Test
    public void markingAndResetChangeTheBadgeAndSurviveARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = "{\"items\":[{\"uid\":\"a\"},{\"uid\":\"b\"},{\"uid\":\"c\"}]}".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Bootstrap.getDataDir(context), "news.json").toPath(), data);
        SignatureStore.getInstance(context).setSignature("news.json", DynappServer.sign(data));

        FrameLayout container = new FrameLayout(context);
        View badge = new FrameLayout(context);
        badge.setId(R.id.badge);
        TextView badgeText = new TextView(context);
        badgeText.setId(R.id.badgeText);
        container.addView(badge);
        container.addView(badgeText);

        final Set<String> changed = new HashSet<String>();
        UnreadCountHandler handler = new UnreadCountHandler() {
            @Override
            public void countChanged(Set<String> dataItems) {
                changed.addAll(dataItems);
            }

            @Override
            public void itemStateChanged(String item) {
                changed.add(item);
            }
        };
        handler.add("news.json");
        handler.register(context);

        BadgeHelper.update(container, BadgeType.UNREAD_COUNT, "news.json", "");
        assertEquals("3", badgeText.getText().toString());

        UnreadCountManager.getInstance(context).markItemRead("a");
        UnreadCountManager.getInstance(context).markItemRead("b");
        UnreadCountManager.getInstance(context).markItemUnread("b");
        assertEquals(2, new UnreadCountManager(context).getUnreadCount("news.json"));
        BadgeHelper.update(container, BadgeType.UNREAD_COUNT, "news.json", "");
        assertEquals("2", badgeText.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        UnreadCountManager.getInstance(context).resetUnreadCount("news.json");
        BadgeHelper.update(container, BadgeType.UNREAD_COUNT, "news.json", "");
        assertEquals(View.GONE, badge.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "news.json")), changed);
    }

    @Test
    public void resolveGivesTheTypeOfEachKeyAndNoneOtherwise() {
        assertEquals(BadgeType.UNREAD_COUNT, BadgeType.resolve(Dynapp.UNREAD_COUNT));
        assertEquals(BadgeType.GROUP_UNREAD_COUNT, BadgeType.resolve(Dynapp.GROUP_UNREAD_COUNT));
        assertEquals(BadgeType.NONE, BadgeType.resolve(Dynapp.UNREAD_COUNTS));
        assertEquals(BadgeType.NONE, BadgeType.resolve(""));
        assertEquals(BadgeType.NONE, BadgeType.resolve(null));
    }
}
