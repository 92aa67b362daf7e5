/*
 * Checks the survey, the first-run tutorial and the analytics hits through MainActivity, building
 * it several times in one test to act as successive launches. Survey pages repeat one layout, so
 * their controls are found by tag within a page view; tagged walks the view tree for that. Hits
 * are read from the Application's default tracker list and filtered on their &ec category.
 */
package com.selverel.cyzone.maquilladorvirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker.AnalyticsScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The overlays of the start, through MainActivity: the survey, the first-run tutorial, and the
 * analytics hits the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTutorialAnalyticsTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        // Every permission in MainActivity.PERMISSIONS is granted before any start, so no
        // permission request is raised.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
    }

    @After
    public void tearDown()
    {
        // Takes down only the last activity; start destroyed any earlier ones itself.
        controller.pause().stop().destroy();
    }

    private void start()
    {
        // start can run more than once in a test; the old activity is destroyed first, while
        // preferences it wrote, survey done or tutorial seen, stay in the same application as on a
        // relaunch.
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(View view)
    {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id)
    {
        click(activity.findViewById(id));
    }

    /** The views under root (a survey page) that carry the tag, in layout order. */
    private static List<View> tagged(View root, String tag)
    {
        List<View> found = new ArrayList<>();
        // Depth-first with the parent before its children, so index 0 is the first tagged view in
        // layout order; equals on the given tag means a view with a null tag never matches.
        if (tag.equals(root.getTag()))
        {
            found.add(root);
        }
        // The instanceof check in the condition ends the loop at once for leaf views.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            found.addAll(tagged(((ViewGroup) root).getChildAt(i), tag));
        }
        return found;
    }

    private View page(int number)
    {
        int[] pages = {R.id.mv_survey_screen_page_1, R.id.mv_survey_screen_page_2, R.id.mv_survey_screen_page_3};
        // Pages are numbered from 1; 0 or anything above 3 throws ArrayIndexOutOfBoundsException.
        return activity.findViewById(pages[number - 1]);
    }

    private void answer(int page, int index)
    {
        // index picks among that page's tagged answer views; get throws if the page has fewer.
        click(tagged(page(page), "mv_survey_page_answer_selection_clickview").get(index));
    }

    private void next(int page)
    {
        click(tagged(page(page), "mv_survey_page_next_button_click").get(0));
    }

    private List<Map<String, String>> hits()
    {
        return ((Application) activity.getApplication()).getDefaultTracker().hits;
    }

    private List<Map<String, String>> surveyHits()
    {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> hit : hits())
        {
            // Constant first, so a hit without a category is skipped instead of throwing.
            if ("Maquillador Survey".equals(hit.get("&ec")))
            {
                found.add(hit);
            }
        }
        return found;
    }

    private void completeSurvey()
    {
        // The initial page's button opens page 1; answers go by index: the second on page 1, the
        // first on page 2, the third on page 3 plus its free-text box.
        click(R.id.mv_survey_initial_page_button_click_view);
        answer(1, 1);
        next(1);
        answer(2, 0);
        next(2);
        answer(3, 2);
        ((EditText) tagged(page(3), "mv_survey_page_answer_selection_edittext").get(0)).setText("A magazine");
        next(3);
    }

    @Test
    public void surveyAnsweredPageByPageIsSubmittedAndFinishes()
    {
        start();
        assertTrue(shown(R.id.main_survey_screen));
        assertTrue(shown(R.id.mv_survey_initial_page));

        completeSurvey();

        assertTrue(shown(R.id.mv_survey_final_page));
        assertFalse(page(3).getVisibility() == View.VISIBLE);
        List<Map<String, String>> sent = surveyHits();
        // One event per page, three in all: &ea carries a Survey heading line and the question,
        // &el the chosen option's text, and &ni 1 marks a non-interaction hit; the third label is
        // the option "Other:", not the typed text.
        assertEquals(3, sent.size());
        assertEquals("Survey\n1. How old are you?", sent.get(0).get("&ea"));
        assertEquals("18 to 30", sent.get(0).get("&el"));
        assertEquals("1", sent.get(0).get("&ni"));
        assertEquals("Other:", sent.get(2).get("&el"));
        // Later starts read this flag from the MaquilladorSurvey preferences to decide whether to
        // show the survey.
        assertTrue(activity.getSharedPreferences("MaquilladorSurvey", Context.MODE_PRIVATE).getBoolean("SurveyCompleted", false));
        // its close button hides it
        click(R.id.mv_survey_screen_close_button);
        assertFalse(shown(R.id.main_survey_screen));
    }

    @Test
    public void unansweredQuestionIsFlaggedAndHoldsBackTheNextButton()
    {
        start();
        click(R.id.mv_survey_initial_page_button_click_view);
        assertTrue(page(1).getVisibility() == View.VISIBLE);
        View question = tagged(page(1), "mv_survey_page_question_specialtypeface").get(0);
        View unanswered = tagged(page(1), "mv_survey_page_unanswered_question_text").get(0);
        View nextButton = tagged(page(1), "mv_survey_page_next_button_layout").get(0);
        // Before any answer, the question is flagged as selected, the unanswered text shows and
        // the next button layout is GONE.
        assertTrue(question.isSelected());
        assertEquals(View.VISIBLE, unanswered.getVisibility());
        assertEquals(View.GONE, nextButton.getVisibility());

        answer(1, 0);
        assertFalse(question.isSelected());
        assertEquals(View.GONE, unanswered.getVisibility());
        assertEquals(View.VISIBLE, nextButton.getVisibility());
        // back from the second page keeps the answer; back from the first shows the initial page
        next(1);
        // Going back from page 2 keeps page 1's answer, so its next button stays visible.
        click(tagged(page(2), "mv_survey_page_previous_button_click").get(0));
        assertEquals(View.VISIBLE, page(1).getVisibility());
        assertEquals(View.VISIBLE, nextButton.getVisibility());
        click(tagged(page(1), "mv_survey_page_previous_button_click").get(0));
        assertTrue(shown(R.id.mv_survey_initial_page));
        assertEquals(View.GONE, page(1).getVisibility());
    }

    @Test
    public void closedSurveyComesBackNextStartButACompletedOneNever()
    {
        start();
        click(R.id.mv_survey_screen_close_button);
        assertFalse(shown(R.id.main_survey_screen));
        // Closing sends no survey hits.
        assertTrue(surveyHits().isEmpty());

        // A second launch in the same application: the closed but unfinished survey shows again.
        start();
        assertTrue(shown(R.id.main_survey_screen));
        completeSurvey();

        start();
        assertFalse(shown(R.id.main_survey_screen));
        // not even when the top bar's X goes back to the launch screen
        click(R.id.mv_top_bar_close_button);
        assertTrue(shown(R.id.main_launch_screen));
        assertFalse(shown(R.id.main_survey_screen));
    }

    @Test
    public void tutorialShowsOnTheFirstRunOnlyAndATapClosesIt()
    {
        start();
        assertTrue(shown(R.id.mv_tutorial_screen_layout_container));
        // A tap anywhere on the container closes the tutorial, not only its close button.
        click(R.id.mv_tutorial_screen_layout_container);
        assertFalse(shown(R.id.mv_tutorial_screen_layout_container));

        start();
        assertFalse(shown(R.id.mv_tutorial_screen_layout_container));
    }

    @Test
    public void screensAndButtonsSendTheirHitsThroughTheApplicationsTracker()
    {
        start();
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        click(R.id.mv_top_bar_close_button);

        List<String> sent = new ArrayList<>();
        for (Map<String, String> hit : hits())
        {
            // Screen views are recorded by screen name and events as category/action, giving one
            // list in the order the app sent them.
            sent.add(hit.get("&t").equals("screenview") ? hit.get("&cd") : hit.get("&ec") + "/" + hit.get("&ea"));
        }
        assertEquals("[PANTALLA INICIAL, HOME SCREEN - BOTTOM MENU/LIVE, PANTALLA PRINCIPAL, "
                + "MAIN SCREEN - TOP MENU/CLOSE, PANTALLA INICIAL]", sent.toString());
    }

    @Test
    public void everyScreenAndTabTheBarsSendResolvesInTheMap()
    {
        start();
        // Tab counts per AnalyticsScreen, indexed by ordinal: one entry per constant in
        // declaration order, or the loop reads a wrong count or runs out of bounds.
        int[] tabs = {7, 3, 5, 3, 3, 3};
        for (AnalyticsScreen screen : AnalyticsScreen.values())
        {
            for (int tab = 1; tab <= tabs[screen.ordinal()]; tab++)
            {
                // Tabs count from 1; every category starts with the screen's label and every
                // action is non-empty.
                assertTrue(AnalyticsTracker.getCategory(screen, tab).startsWith(screen.label));
                assertFalse(AnalyticsTracker.getAction(screen, tab).isEmpty());
            }
            // One past the last tab gives an empty action rather than throwing, which pins each
            // screen's tab count.
            assertEquals("", AnalyticsTracker.getAction(screen, tabs[screen.ordinal()] + 1));
        }
    }
}
