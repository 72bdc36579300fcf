/*
 * The start example (host side, not app code): starts the HTTPS service replacement, launches the
 * app from its launcher activity under Robolectric as a device would, walks a first start through
 * onboarding and the terms, then prints what the main screen shows and writes a screenshot of it
 * to target/main-screen.png. Run: mvn -q test -Dtest=StartApp
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.service.SipService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.boot(true);
        MainActivity main = Host.firstStart();
        System.out.println("First start: onboarding finished by its button, terms agreed");
        TabLayout tabs = main.getTabLayout();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + titles);
        System.out.println("Connection: " + (SipService.isConnected ? "green (registered)" : "red (not registered)")
                + " - " + SipService.lastRegStatus);
        TextView badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
        System.out.println("Unread badge: " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "hidden"));
        System.out.println("Numbers: " + SipService.snMyNumberList.size() + " reserved; " + MainActivity.myNumbersAdapter.getCount() + " rows");
        System.out.println(((TextView) main.findViewById(R.id.tvVersion)).getText());

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
