// Stand-in for the phone: Robolectric hosts the app here. The start command (README) runs this:
// it starts the replacement service, opens the manifest's launcher activity as a launcher would,
// prints the texts the screen shows and saves a PNG of it.
package valretra.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import valretra.core.WCFMethod;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		MobileService service = MobileService.start(Integer.getInteger("valretra.service.port", 0));
		WCFMethod.baseURL = service.baseUrl();
		System.out.println("service: " + service.baseUrl());
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			View root = activity.getWindow().getDecorView();
			System.out.println("screen: " + launcher.getSimpleName());
			printTexts(root);

			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(System.getProperty("valretra.start.png", "target/start.png"));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + png.getAbsolutePath());
		} finally {
			service.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
			if (!shown.equals("null")) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
