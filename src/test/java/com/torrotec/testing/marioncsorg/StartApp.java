package com.torrotec.testing.marioncsorg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the launcher as a user does, and the activity it starts over it (the setup wizard
 * on a first run), lets the screen settle and prints what it shows.
 */
public class StartApp extends AppTest
{
	@Test
	public void start()
	{
		Activity front = launch(false, 1).get();
		settle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null)
		{
			front = Robolectric.buildActivity(SetupWizard.class, next).setup().get();
			settle();
		}
		System.out.println("=== " + front.getClass().getSimpleName() + " shows:");
		for (String text : shownTexts(front.getWindow().getDecorView()))
		{
			System.out.println(text);
		}
	}
}
