/*
 * Runs a survey panel with three stages: a short intro panel, a series of question pages built
 * from XML layouts, and a short closing panel. The constructor walks each page's view tree once,
 * matching string tags at fixed depths, and builds one SurveyPage per layout holding
 * QuestionBlocks for its questions. The views themselves carry the visual state through
 * setSelected, text colour and visibility. Answer clicks and focus changes write answer strings
 * into a block and refresh the page's next button. Next and previous clicks move pageIndex, and
 * showCurrentPage makes only the page at that index visible. Leaving the last page calls submit,
 * which hands question and answer pairs to the listener and switches to the closing stage.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.StringPair;
import com.selverel.cyzone.maquilladorvirtual.utils.CustomTypefaceSpan;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;
import com.selverel.utils.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * All view lookups and listener wiring happen once, in the constructor, so views added to the
 * layout afterwards are never picked up.
 */
public class SurveyScreen {

    /** App specific definitions **/
    
    // Listener
    
    public interface SurveyListener {
        
        /**
         * Receives one pair per answered question, with the question text first and the chosen
         * answer label second. Questions with null or empty text are left out. Called from submit
         * before the stage switches to FINAL.
         */
        public void onSurveyCompleted( ArrayList<StringPair> answers );
        
        /**
         * Called by reset when the close button is pressed, after every stored answer has been
         * cleared.
         */
        public void onSurveyClosed();

        /**
         * Fired from dismissKeyboard, so it runs on every panel touch, background click, close
         * click, start click and answer click, not only on taps of empty space.
         */
        public void onScreenTapped();
    }
    
    // Stage enum
    
    public enum Stage {
        /**
         * Intro panel stage, in which the panel uses the reduced height.
         */
        INITIAL,
        /**
         * Question pages stage. It is the only stage in which the panel fills its parent's height
         * and the only one in which goBack does anything.
         */
        QUESTIONS,
        /**
         * Closing panel stage, entered by submit. It uses the same reduced height as INITIAL.
         */
        FINAL
    }
    
    
    /** Members variables **/
    
    // Listener
    
    private final WeakReference<SurveyListener> listener;
    
    // Views
    
    View mainScreen;

    /**
     * Hidden by startQuestions and shown again when goBack leaves the first question page.
     */
    View initialPage;
    
    /**
     * Made visible only by submit; startQuestions hides it.
     */
    View finalPage;
    
    // State and data
    
    Stage stage = Stage.INITIAL;
    
    /**
     * The constructor sets this to 0 while still in INITIAL. A next click on the last page sets it
     * to pages.size(), one past the end, which makes showCurrentPage hide every page.
     */
    int pageIndex = -1; // Only valid in Stage.QUESTIONS
    
    /**
     * Pages in the order setupPage was called. A page's position in this list is the value
     * pageIndex is compared against.
     */
    private ArrayList<SurveyPage> pages = new ArrayList<SurveyPage>();
    
    /**
     * Every free-text field found on any page, kept so that dismissKeyboard can clear focus on all
     * of them. The weak references keep this list from holding the views alive.
     */
    private ArrayList<WeakReference<EditText>> editTexts = new ArrayList<WeakReference<EditText>>();
    
    /**
     * Gates only show(). Turning it off does not hide a panel that is already visible.
     */
    private boolean visibilityEnabled = true;
    
    
    // Constructor
    
    public SurveyScreen( final View mainView, final SurveyListener externalListener ) {
        // Listener
        
        listener = new WeakReference<SurveyListener>( externalListener );
        
        // Main
        
        mainScreen = mainView.findViewById( R.id.main_survey_screen );
        
        // Any touch on the panel clears focus from the text fields and closes the soft keyboard.
        mainScreen.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent event ) {
                
                dismissKeyboard();
                
                // Returning false leaves the touch unconsumed, so child views still receive it and
                // their click handling keeps working.
                return false;
            }
        } );
        
        final View closeButtonClickView = mainView.findViewById( R.id.mv_survey_screen_close_button );
        // Closing clears all answers and notifies onSurveyClosed through reset. Stage, pageIndex
        // and page visibility are left as they are.
        closeButtonClickView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View arg0 ) {
                
                dismissKeyboard();
                
                reset();
            }
        } );
        
        final View backgroundClickView = mainView.findViewById( R.id.mv_survey_screen_background_click_view );
        // A click on the background only closes the keyboard; it changes no answers and no pages.
        backgroundClickView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismissKeyboard();
            }
        } );
        
        // Initial page
        
        initialPage = mainView.findViewById( R.id.mv_survey_initial_page );
        // These casts require the layout views with these ids to be TextViews; otherwise a
        // ClassCastException is thrown during construction.
        TextView initialPageTextView = (TextView) mainView.findViewById( R.id.mv_survey_initial_page_text_view );
        TextView initialPageButtonTextView = (TextView) mainView.findViewById( R.id.mv_survey_initial_page_button_text_view );
        View initialPageButtonClickView = mainView.findViewById( R.id.mv_survey_initial_page_button_click_view );
        
        initialPageTextView.setTypeface( FontProvider.getBoldTypeface( mainView.getContext() ) );
        
        initialPageButtonTextView.setTypeface( FontProvider.getRegularTypeface( mainView.getContext() ) );
        // The start button moves to the QUESTIONS stage and shows the page at index 0.
        initialPageButtonClickView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                
                dismissKeyboard();
                
                startQuestions();
            }
        } );
        
        // Final page
        
        finalPage = mainView.findViewById( R.id.mv_survey_final_page );
        TextView finalPageTextView = (TextView) mainView.findViewById( R.id.mv_survey_final_page_text_view );
        
        // The closing panel's text gets the same bold typeface as the intro text.
        finalPageTextView.setTypeface( FontProvider.getBoldTypeface( mainView.getContext() ) );
        
        // Question pages
              
        setupPage( (ViewGroup) mainView.findViewById( R.id.mv_survey_screen_page_1 ) );
        // Each setupPage call appends one page, so the first layout above gets index 0, this one
        // gets 1 and the next gets 2. That order fixes both navigation and the order of the
        // submitted answers.
        setupPage( (ViewGroup) mainView.findViewById( R.id.mv_survey_screen_page_2 ) );
        setupPage( (ViewGroup) mainView.findViewById( R.id.mv_survey_screen_page_3 ) );
        
        // The field initializer already sets INITIAL. Setting it again here matters because
        // updateLayoutHeight reads stage, so the panel starts at the reduced height.
        stage = Stage.INITIAL;
        pageIndex = 0;
        updateLayoutHeight();
    }
    
    /**
     * Only stores the flag that show() checks; it never changes the current visibility.
     */
    public void setVisibilityEnabled( boolean enabled ) {
        
        visibilityEnabled = enabled;
    }
    
    public void show() {
        
        // When showing is disabled, the call does nothing at all, and an already hidden panel
        // stays hidden.
        if ( visibilityEnabled ) {
            
            mainScreen.setVisibility( View.VISIBLE );
        }
    }
    
    public void hide() {
        
        // GONE removes the panel from layout, so it takes no space.
        mainScreen.setVisibility( View.GONE );
    }
    
    /**
     * Sets the panel height from the current stage: screen height divided by 3.5 in INITIAL and
     * FINAL, and full parent height in QUESTIONS. Callers must change stage before calling this.
     */
    private void updateLayoutHeight() {
        
        ViewGroup.LayoutParams layoutParams = mainScreen.getLayoutParams();
        
        // A view that has never been added to a parent has no layout params. A MATCH_PARENT pair
        // is created in that case so that a height can still be set.
        if ( layoutParams == null ) {
            
            layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        }
        
        if ( stage == Stage.INITIAL || stage == Stage.FINAL ) {
            
            final int screenHeightPx = DeviceInfo.getScreenHeightPx();
            
            // Example: a 1920 px tall screen gives 1920 / 3.5 = 548.57, which Math.round turns
            // into 549 px.
            layoutParams.height = Math.round( (float)screenHeightPx / 3.5f );
        }
        else {
            
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        
        // Setting the params again and requesting a layout makes the new height take effect on the
        // next layout pass.
        mainScreen.setLayoutParams( layoutParams );
        mainScreen.requestLayout();
    }
    
    /**
     * Holds one question on a page: its label view and text, its answer choices, and the answer
     * state that the click and focus listeners write.
     */
    private class QuestionBlock {
        
        /**
         * Answer selection containers in layout order. A click on any choice deselects all of them
         * before selecting the clicked one.
         */
        public ArrayList<WeakReference<View>> answerViews = new ArrayList<WeakReference<View>>();
        
        /**
         * Answer label views, added together with answerViews. All of them get the unselected
         * colour before the clicked label is recoloured.
         */
        public ArrayList<WeakReference<TextView>> answerTexts = new ArrayList<WeakReference<TextView>>();
        
        /**
         * The page prefix plus the question's own text. submit skips blocks where this is null or
         * empty.
         */
        public String questionText;
        
        /**
         * Starts as an empty weak reference so that refreshSelection can call get() without a null
         * check on the reference itself.
         */
        public WeakReference<View> questionView = new WeakReference<View>( null );
        
        /**
         * The part of the block's tag after "mv_survey_page_block_"; for example, the tag
         * "mv_survey_page_block_3" gives "3".
         */
        public String blockId;
        
        /**
         * Label text of the chosen answer. It is null until a choice is clicked and null again
         * after reset.
         */
        public String selectedAnswer;
        
        /**
         * Contents of the chosen answer's free-text field, or null when the chosen answer has no
         * field. It is stored on click and again when the field loses focus.
         */
        public String freeTextAnswer;
        
        /**
         * Either field being non-null counts as answered. An empty free-text string therefore
         * still counts, and selectedAnswer is set on the same click anyway.
         */
        public boolean isAnswered() {
            
            return ( selectedAnswer != null || freeTextAnswer != null );
        }
        
        /**
         * Keeps the question view's selected state true exactly while the question is unanswered,
         * and false once it has an answer.
         */
        public void refreshSelection() {
            
            View questionViewActual = questionView.get();
            
            if ( questionViewActual != null ) {
                
                if ( isAnswered() ) {
                    
                    questionViewActual.setSelected( false );
                }
                else {
                    
                    questionViewActual.setSelected( true );
                }
            }
        }
    }
    
    /**
     * One question page: its root layout, the question blocks found inside it, and the navigation
     * views whose visibility follows the answers.
     */
    private class SurveyPage {
        
        /**
         * showCurrentPage uses this layout to show or hide the whole page.
         */
        public final WeakReference<ViewGroup> pageLayout;
        
        public ArrayList<QuestionBlock> questionBlocks = new ArrayList<QuestionBlock>();
        
        /**
         * Stays an empty reference unless setupPage finds the tagged next-button layout.
         * updateVisibility skips it when empty.
         */
        public WeakReference<View> nextButton = new WeakReference<View>( null );
        
        /**
         * Like nextButton, this stays empty when the page has no view with the matching tag.
         */
        public WeakReference<View> unansweredQuestionText = new WeakReference<View>( null );
        
        private SurveyPage( ViewGroup group ) {
            this.pageLayout = new WeakReference<ViewGroup>( group );
        }
        
        // Shows the next button once every question is answered, the unanswered hint otherwise
        public void updateVisibility() {
            
            // Starts true, so a page with no question blocks shows its next button straight away.
            boolean areAllQuestionsAnswered = true;
            
            for ( QuestionBlock questionBlock : questionBlocks ) {
                
                if ( questionBlock != null ) {
                    
                    if ( !questionBlock.isAnswered() ) {
                        
                        areAllQuestionsAnswered = false;
                        
                        // One unanswered block is enough to decide the result, so the scan stops
                        // at the first one.
                        break;
                    }
                }
            }
            
            // Either view may be missing or already collected; each one is updated only if it is
            // present.
            View nextButtonActual = nextButton.get();
            View unansweredQuestionTextActual = unansweredQuestionText.get();
            
            if ( areAllQuestionsAnswered ) {
                
                if ( nextButtonActual != null ) {
                    
                    nextButtonActual.setVisibility( View.VISIBLE );
                }
                
                if ( unansweredQuestionTextActual != null ) {
                    
                    unansweredQuestionTextActual.setVisibility( View.GONE );
                }
            }
            else {
                
                if ( nextButtonActual != null ) {
                    
                    nextButtonActual.setVisibility( View.GONE );
                }
                
                if ( unansweredQuestionTextActual != null ) {
                    
                    unansweredQuestionTextActual.setVisibility( View.VISIBLE );
                }
            }
        }
    }
    
    /**
     * Builds one SurveyPage by matching string tags on descendants of the page layout at fixed
     * depths, wires the navigation and answer listeners, then appends the page to pages. Every tag
     * read along the way must be a String or null, or the cast throws ClassCastException. A view
     * whose tag matches must be of the type it is cast to. Views nested at any other depth are
     * ignored.
     */
    private void setupPage( final ViewGroup pageView ) {
        
        final SurveyPage page = new SurveyPage( pageView );
        
        // Captured before the page is added, so it equals the page's future index; the first call
        // gets 0. The next-button listener uses this value rather than the current pageIndex.
        final int pageNumber = pages.size();
        
        // Stays empty when the page has no prefix view, so question texts are then stored
        // unchanged.
        String question_prefix = "";
        
        // This first pass finds the prefix before any question is read, so every question on the
        // page gets it whatever the child order. If several children carry the prefix tag, the
        // last one wins.
        for ( int i = 0; i < pageView.getChildCount(); i++ ) {
            
            View child = pageView.getChildAt( i );
            
            if ( child != null ) {
                
                final String child_tag = (String) child.getTag();
                
                if ( TextUtils.equals( child_tag, "mv_survey_page_question_prefix" ) ) {
                    
                    TextView child_as_text_view = (TextView) child;
                    
                    // Example: a prefix view reading "A" and a question reading "B" give the
                    // stored question text "A\nB".
                    question_prefix = child_as_text_view.getText().toString() + "\n";
                    
                    child_as_text_view.setTypeface( FontProvider.getBoldTypeface( child_as_text_view.getContext() ) );
                }
            }
        }
        
        // The second pass handles the bottom area, which holds navigation and the unanswered hint,
        // and the scroll view, which holds the question blocks.
        for ( int i = 0; i < pageView.getChildCount(); i++ ) {
            
            View child = pageView.getChildAt( i );
            
            if ( child != null ) {
                
                final String child_tag = (String) child.getTag();
                
                if ( TextUtils.equals( child_tag, "mv_survey_page_bottom_stuff" ) ) {
                    
                    ViewGroup bottomStuff = (ViewGroup) child;
                    
                    for ( int j = 0; j < bottomStuff.getChildCount(); j++ ) {
                        
                        View grandchild = bottomStuff.getChildAt( j );
                        
                        if ( grandchild != null ) {
                            
                            final String grandchild_tag = (String) grandchild.getTag();
    
                            // This is the hint shown while any question on the page is unanswered.
                            // updateVisibility toggles it opposite to the next button.
                            if ( TextUtils.equals( grandchild_tag, "mv_survey_page_unanswered_question_text" ) ) {
                                
                                TextView unansweredQuestionTextView = (TextView) grandchild;
                                
                                page.unansweredQuestionText = new WeakReference<View>( unansweredQuestionTextView );
                                
                                unansweredQuestionTextView.setTypeface( FontProvider.getRegularTypeface( unansweredQuestionTextView.getContext() ) );
                            }
                            else if ( TextUtils.equals( grandchild_tag, "mv_survey_page_next_button_layout" ) ) {
                                
                                // The whole next-button layout is stored, so updateVisibility
                                // hides or shows it as one unit.
                                ViewGroup nextButtonView = (ViewGroup) grandchild;
                                
                                page.nextButton = new WeakReference<View>( nextButtonView );
                                
                                for ( int k = 0; k < nextButtonView.getChildCount(); k++ ) {
                                    
                                    View greatgrandchild = nextButtonView.getChildAt( k );
                                    
                                    if ( greatgrandchild != null ) {
                                        
                                        final String greatgrandchild_tag = (String) greatgrandchild.getTag();

                                        // The text-and-image group only gets its typeface set.
                                        // Clicks are handled by the sibling view with the click
                                        // tag.
                                        if ( TextUtils.equals( greatgrandchild_tag, "mv_survey_page_next_button_textimage_layout" ) ) {
                                            
                                            ViewGroup nextButtonTextImageView = (ViewGroup) greatgrandchild;
                                            
                                            for ( int l = 0; l < nextButtonTextImageView.getChildCount(); l++ ) {
                                                
                                                View greatgreatgrandchild = nextButtonTextImageView.getChildAt( l );
                                                
                                                if ( greatgreatgrandchild != null ) {
                                                    
                                                    final String greatgreatgrandchild_tag = (String) greatgreatgrandchild.getTag();

                                                    if ( TextUtils.equals( greatgreatgrandchild_tag, "mv_survey_page_next_button_text" ) ) {
                                                        
                                                        TextView nextButtonTextView = (TextView) greatgreatgrandchild;
                                                        
                                                        nextButtonTextView.setTypeface( FontProvider.getRegularTypeface( nextButtonTextView.getContext() ) );
                                                    }
                                                }
                                            }
                                        }
                                        else if ( TextUtils.equals( greatgrandchild_tag, "mv_survey_page_next_button_click" ) ) {
                                            
                                            greatgrandchild.setOnClickListener( new View.OnClickListener() {
                                                @Override
                                                public void onClick( View arg0 ) {
                                                                                                
                                                    // The new index comes from this page's captured
                                                    // pageNumber, not from pageIndex. Example with three
                                                    // pages: next on page 1 gives index 2, and next on
                                                    // page 2 gives index 3.
                                                    pageIndex = pageNumber + 1;
                                                    
                                                    showCurrentPage();
                                                    
                                                    // After the last page, showCurrentPage has already
                                                    // hidden every page, because no page matches index 3
                                                    // of 3. Then 3 >= 3 triggers submit.
                                                    if ( pageIndex >= pages.size() ) {
                                                        
                                                        submit();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            else if ( TextUtils.equals( grandchild_tag, "mv_survey_page_previous_button_layout" ) ) {
                                
                                // No reference to the previous button is kept, so updateVisibility
                                // never hides it. It stays clickable whatever the answers are.
                                ViewGroup previousButtonView = (ViewGroup) grandchild;
                                
                                for ( int k = 0; k < previousButtonView.getChildCount(); k++ ) {
                                    
                                    View greatgrandchild = previousButtonView.getChildAt( k );
                                    
                                    if ( greatgrandchild != null ) {
                                        
                                        final String greatgrandchild_tag = (String) greatgrandchild.getTag();

                                        if ( TextUtils.equals( greatgrandchild_tag, "mv_survey_page_previous_button_textimage_layout" ) ) {
                                            
                                            ViewGroup previousButtonTextImageView = (ViewGroup) greatgrandchild;
                                            
                                            for ( int l = 0; l < previousButtonTextImageView.getChildCount(); l++ ) {
                                                
                                                View greatgreatgrandchild = previousButtonTextImageView.getChildAt( l );
                                                
                                                if ( greatgreatgrandchild != null ) {
                                                    
                                                    final String greatgreatgrandchild_tag = (String) greatgreatgrandchild.getTag();
                                                    
                                                    if ( TextUtils.equals( greatgreatgrandchild_tag, "mv_survey_page_previous_button_text" ) ) {
                                                        
                                                        TextView previousButtonTextView = (TextView) greatgreatgrandchild;
                                                        
                                                        previousButtonTextView.setTypeface( FontProvider.getRegularTypeface( previousButtonTextView.getContext() ) );
                                                    }         
                                                }
                                            }
                                        }
                                        else if ( TextUtils.equals( greatgrandchild_tag, "mv_survey_page_previous_button_click" ) ) {
                                            
                                            greatgrandchild.setOnClickListener( new View.OnClickListener() {
                                                @Override
                                                public void onClick( View arg0 ) {
                                                                                                
                                                    // On the first page this returns to the intro panel;
                                                    // on any other page it shows the page before.
                                                    goBack();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if ( TextUtils.equals( child_tag, "mv_survey_page_scrollview" ) ) {
                    
                    // Questions are reached only through the path scroll view, then inner layout,
                    // then block, then its children.
                    ViewGroup scrollViewChildren = (ViewGroup) child;
                    
                    for ( int j = 0; j < scrollViewChildren.getChildCount(); j++ ) {
                        
                        View grandchild = scrollViewChildren.getChildAt( j );
                        
                        if ( grandchild != null ) {
                            
                            final String grandchild_tag = (String) grandchild.getTag();
                                            
                            if ( TextUtils.equals( grandchild_tag, "mv_survey_page_inner_layout" ) ) {
                                
                                ViewGroup innerLayout = (ViewGroup) grandchild;
                                
                                for ( int k = 0; k < innerLayout.getChildCount(); k++ ) {
                                    
                                    View greatgrandchild = innerLayout.getChildAt( k );
                                    
                                    if ( greatgrandchild != null ) {
                                        
                                        final String greatgrandchild_tag = (String) greatgrandchild.getTag();
                                        
                                        // Any child whose tag starts with this prefix becomes a
                                        // block. The QuestionBlock is added to the page before its
                                        // children are scanned, so blocks keep layout order.
                                        if ( greatgrandchild_tag != null && greatgrandchild_tag.startsWith( "mv_survey_page_block_" ) ) {
                                            
                                            ViewGroup questionBlockView = (ViewGroup) greatgrandchild;
                                            
                                            final QuestionBlock newQuestionBlock = new QuestionBlock();
                                            
                                            page.questionBlocks.add( newQuestionBlock );
                                            
                                            // replace removes every occurrence of the prefix, not
                                            // just a leading one.
                                            newQuestionBlock.blockId = greatgrandchild_tag.replace( "mv_survey_page_block_", "" );
                                                                                        
                                            for ( int l = 0; l < questionBlockView.getChildCount(); l++ ) {
                                                
                                                View greatgreatgrandchild = questionBlockView.getChildAt( l );
                                                
                                                if ( greatgreatgrandchild != null ) {
                                                    
                                                    final String greatgreatgrandchild_tag = (String) greatgreatgrandchild.getTag();
                                                                                                
                                                    // Both tags mark the question label. They differ
                                                    // only in how the typeface is applied below.
                                                    if ( TextUtils.equals( greatgreatgrandchild_tag, "mv_survey_page_question" ) ||
                                                            TextUtils.equals( greatgreatgrandchild_tag, "mv_survey_page_question_specialtypeface") ) {
                                                        
                                                        TextView questionTextView = (TextView) greatgreatgrandchild;
                                                        
                                                        newQuestionBlock.questionView = new WeakReference<View>( questionTextView );
                                                        // The text is read before any spannable replaces it,
                                                        // but the characters are the same either way.
                                                        newQuestionBlock.questionText = question_prefix + questionTextView.getText().toString();
                                                        
                                                        if ( TextUtils.equals( greatgreatgrandchild_tag, "mv_survey_page_question_specialtypeface" ) ) {
                                                            
                                                            final SpannableString spannable = new SpannableString( questionTextView.getText() );
                                                            
                                                            // The first two characters get the bold span and the
                                                            // rest get the regular span. The text needs at least
                                                            // two characters, or setSpan throws
                                                            // IndexOutOfBoundsException. Example: "1. Colour?"
                                                            // gets "1." in bold.
                                                            spannable.setSpan( new CustomTypefaceSpan( FontProvider.getBoldTypeface( questionTextView.getContext() ) ), 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                                                            spannable.setSpan( new CustomTypefaceSpan( FontProvider.getRegularTypeface( questionTextView.getContext() ) ), 2, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                                                            
                                                            questionTextView.setText( spannable );
                                                        }
                                                        else {
                                                            
                                                            // A plain question label is set bold as a whole.
                                                            questionTextView.setTypeface( FontProvider.getBoldTypeface( greatgreatgrandchild.getContext() ) );
                                                        }
                                                    }
                                                    else if ( TextUtils.equals( greatgreatgrandchild_tag, "mv_survey_page_answer" ) ) {
                                                        
                                                        // The answer container holds one or more selection
                                                        // groups. Each group becomes one choice.
                                                        ViewGroup answerSelectable = (ViewGroup) greatgreatgrandchild;
                                                        
                                                        for ( int m = 0; m < answerSelectable.getChildCount(); m++ ) {
                                                            
                                                            View greatgreatgreatgrandchild = answerSelectable.getChildAt( m );
                                                            
                                                            if ( greatgreatgreatgrandchild != null ) {
                                                                
                                                                final String greatgreatgreatgrandchild_tag = (String) greatgreatgreatgrandchild.getTag();

                                                                if ( TextUtils.equals( greatgreatgreatgrandchild_tag, "mv_survey_page_answer_selection" ) ) {
                                                                    
                                                                    final ViewGroup selection  = (ViewGroup) greatgreatgreatgrandchild;
                                                                    
                                                                    // These are reset for each selection group. If a
                                                                    // group has several children with the same tag, the
                                                                    // last one found is used.
                                                                    TextView answerTextView_temp = null;
                                                                    View answerClickView_temp = null;
                                                                    EditText answerEditText_temp = null;
                                                                    
                                                                    for ( int n = 0; n < selection.getChildCount(); n++ ) {
                                                                        
                                                                        View greatgreatgreatgreatgrandchild = selection.getChildAt( n );
                                                                        
                                                                        if ( greatgreatgreatgreatgrandchild != null ) {
                                                                            
                                                                            final String greatgreatgreatgreatgrandchild_tag = (String) greatgreatgreatgreatgrandchild.getTag();
                                                                            
                                                                            if ( TextUtils.equals( greatgreatgreatgreatgrandchild_tag, "mv_survey_page_answer_selection_text" ) ) {
                                                                                
                                                                                answerTextView_temp = (TextView) greatgreatgreatgreatgrandchild;
                                                                                
                                                                                answerTextView_temp.setTypeface( FontProvider.getRegularTypeface( answerTextView_temp.getContext() ) );
                                                                            }
                                                                            else if (TextUtils.equals( greatgreatgreatgreatgrandchild_tag, "mv_survey_page_answer_selection_clickview" ) ) {
                                                                                
                                                                                answerClickView_temp = greatgreatgreatgreatgrandchild;
                                                                            }
                                                                            else if (TextUtils.equals( greatgreatgreatgreatgrandchild_tag, "mv_survey_page_answer_selection_edittext" ) ) {
                                                                                
                                                                                answerEditText_temp = (EditText) greatgreatgreatgreatgrandchild;
                                                                                
                                                                                answerEditText_temp.setTypeface( FontProvider.getRegularTypeface( answerEditText_temp.getContext() ) );
                                                                                
                                                                                // The field is registered in the screen-wide list so
                                                                                // that dismissKeyboard can clear its focus,
                                                                                // whichever page it is on.
                                                                                editTexts.add( new WeakReference<EditText>( answerEditText_temp ) );
                                                                            }
                                                                        }
                                                                    }
                                                                    
                                                                    // A choice needs both a label and a click view.
                                                                    // Without them it gets no listener and is not added
                                                                    // to answerViews, so it can never be chosen.
                                                                    if ( answerTextView_temp != null && answerClickView_temp != null ) {
                                                                        
                                                                        // These are final copies so the anonymous listeners
                                                                        // below can capture them.
                                                                        final TextView answerTextView = answerTextView_temp;
                                                                        final View answerClickView = answerClickView_temp;
                                                                        final EditText answerEditText = answerEditText_temp;
                                                                        
                                                                        answerClickView.setOnClickListener( new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick( View arg0) {
                                                                                
                                                                                // dismissKeyboard first clears focus from every
                                                                                // field. That runs the focus listeners, which store
                                                                                // the text of a previously selected choice, before
                                                                                // this choice's field takes focus.
                                                                                dismissKeyboard();
                                                                                
                                                                                if ( answerEditText != null ) {
                                                                                    
                                                                                    answerEditText.requestFocus();
                                                                                    
                                                                                    InputMethodManager imm = (InputMethodManager)answerEditText.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                                                                                    if (imm != null) {
                                                                                        // SHOW_IMPLICIT asks for the keyboard as an implicit
                                                                                        // request, right after the new focus.
                                                                                        imm.showSoftInput( answerEditText, InputMethodManager.SHOW_IMPLICIT );
                                                                                    }
                                                                                }
                                                                                
                                                                                // Clicking a choice that is already selected only
                                                                                // refocuses its field; the stored answer strings are
                                                                                // left unchanged.
                                                                                if ( !selection.isSelected() ) {
                                                                                                                                                                    
                                                                                    // Deselecting every choice in this block first keeps
                                                                                    // at most one choice selected per question.
                                                                                    for ( WeakReference<View> answerSelectionView : newQuestionBlock.answerViews) {
                                                                                        
                                                                                        View answerSelectionViewActual = answerSelectionView.get();
                                                                                        
                                                                                        if ( answerSelectionViewActual != null ) {
                                                                                            
                                                                                            answerSelectionViewActual.setSelected( false );
                                                                                        }
                                                                                    }
                                                                                    
                                                                                    for ( WeakReference<TextView> answerText : newQuestionBlock.answerTexts ) {
                                                                                        
                                                                                        TextView answerTextActual = answerText.get();
                                                                                        
                                                                                        if ( answerTextActual != null ) {
                                                                                            
                                                                                            // Every label returns to the unselected colour, and
                                                                                            // then only the clicked label is recoloured below.
                                                                                            answerTextActual.setTextColor( answerTextActual.getResources().getColor( R.color.mv_survey_page_answer_text_color_unselected ) );
                                                                                        }
                                                                                    }
                                                                                    
                                                                                    selection.setSelected( true );
                                                                                    
                                                                                    answerTextView.setTextColor( answerTextView.getResources().getColor( R.color.mv_survey_page_answer_text_color_selected ) );
                                                                                    
                                                                                    // The answer stored is the label text exactly as it
                                                                                    // is displayed.
                                                                                    newQuestionBlock.selectedAnswer = answerTextView.getText().toString();
                                                                                    
                                                                                    if ( answerEditText != null ) {
                                                                                        
                                                                                        // This is the field's text at click time, usually
                                                                                        // empty. It is stored again when the field loses
                                                                                        // focus.
                                                                                        newQuestionBlock.freeTextAnswer = answerEditText.getText().toString();
                                                                                    }
                                                                                    else {
                                                                                        
                                                                                        newQuestionBlock.freeTextAnswer = null;
                                                                                    }
                                                                                    
                                                                                    // The block now counts as answered, so its question
                                                                                    // view leaves the selected state.
                                                                                    newQuestionBlock.refreshSelection();
                                                                                    
                                                                                    // This may reveal the next button if this was the
                                                                                    // page's last unanswered question.
                                                                                    page.updateVisibility();
                                                                                }
                                                                            }
                                                                        } );
                                                                        
                                                                        if ( answerEditText != null ) {
                                                                            
                                                                            answerEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                                                                                @Override
                                                                                public void onFocusChange( View view, boolean hasFocus ) {
                                                                                    
                                                                                    // Text is stored only when focus leaves the field
                                                                                    // and its choice is selected. Text typed into the
                                                                                    // field of an unselected choice is not stored.
                                                                                    if ( !hasFocus && selection.isSelected() ) {
                                                                                        
                                                                                        newQuestionBlock.freeTextAnswer = answerEditText.getText().toString();
                                                                                        
                                                                                        newQuestionBlock.refreshSelection();
                                                                                        
                                                                                        page.updateVisibility();
                                                                                    }
                                                                                }
                                                                            } );
                                                                        }
                                                                        
                                                                        // The click listener reads these lists when it runs,
                                                                        // not when it is created, so choices added later in
                                                                        // the loop are still deselected correctly.
                                                                        newQuestionBlock.answerViews.add( new WeakReference<View>( selection ) );
                                                                        newQuestionBlock.answerTexts.add( new WeakReference<TextView>( answerTextView ) );
                                                                    }
                                                                }
                                                            } 
                                                        }                                                     
                                                    }                                               
                                                }
                                            }
                                            
                                            // Puts a new block in its starting unanswered state,
                                            // with the question view selected.
                                            newQuestionBlock.refreshSelection();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Sets the starting navigation state: the next button is hidden and the hint is shown,
        // unless the page has no blocks.
        page.updateVisibility();
        
        // The page is appended last, so its index equals the pageNumber that its next listener
        // captured.
        pages.add( page );
    }
    
    /**
     * Clears the stored answers and the choice selection states in every block, refreshes each
     * page's hint and next button, then notifies onSurveyClosed.
     */
    private void reset() {
        
        for ( SurveyPage surveyPage : pages ) {
            
            if ( surveyPage != null ) {
                
                if ( surveyPage.questionBlocks != null ) {
                    
                    for ( QuestionBlock questionBlock : surveyPage.questionBlocks ) {
                        
                        if ( questionBlock != null ) {
                            
                            questionBlock.selectedAnswer = null;
                            questionBlock.freeTextAnswer = null;
                            
                            for ( WeakReference<View> answerSelection : questionBlock.answerViews ) {
                                
                                View answerSelectionActual = answerSelection.get();
                                
                                if ( answerSelectionActual != null ) {
                                    
                                    // Only the selected state is cleared here; label text colours
                                    // are not touched.
                                    answerSelectionActual.setSelected( false );
                                }
                            }
                            
                            // The question view becomes selected again, because the block is now
                            // unanswered.
                            questionBlock.refreshSelection();
                        }
                    }
                    
                    // Every page shows its hint and hides its next button again, unless the page
                    // has no blocks.
                    surveyPage.updateVisibility();
                }
            }
        }
        
        // A caller that is no longer strongly referenced elsewhere has been collected, and then no
        // close callback is delivered.
        final SurveyListener externalListener = listener.get();
        
        if ( externalListener != null ) {
            
            externalListener.onSurveyClosed();
        }
    }
    
    private void startQuestions() {
        
        // The stage must change before updateLayoutHeight, which reads it, so that the panel grows
        // to full height.
        stage = Stage.QUESTIONS;
        
        updateLayoutHeight();
        
        // Both side panels are hidden, so only the question page shown next is visible.
        initialPage.setVisibility( View.GONE );
        finalPage.setVisibility( View.GONE );
        
        // Always restarts at the first page, whatever page was shown before.
        pageIndex = 0;
        
        showCurrentPage();      
    }
    
    private void goBack() {
        
        // Outside QUESTIONS the call does nothing.
        if ( stage == Stage.QUESTIONS ) {
            
            if ( pageIndex > 0 ) {
                
                pageIndex--;
                
                showCurrentPage();
            }
            else {
                
                // Leaving the first page returns to the intro stage.
                stage = Stage.INITIAL;
                
                // Setting -1 matches no page index, so the following showCurrentPage hides every
                // page.
                pageIndex = -1;
                
                showCurrentPage(); // This will hide all the pages
                
                // This runs after stage is INITIAL, so the panel shrinks back to the reduced
                // height.
                updateLayoutHeight();
                
                initialPage.setVisibility( View.VISIBLE );
            }
        }
    }
    
    /**
     * Collects answers from all pages, hands them to the listener, then switches the panel to the
     * closing stage.
     */
    private void submit() {
        
        ArrayList<StringPair> answers = new ArrayList<StringPair>();
        
        for ( SurveyPage surveyPage : pages ) {
            
            if ( surveyPage != null ) {
                
                if ( surveyPage.questionBlocks != null ) {
                    
                    for ( QuestionBlock questionBlock : surveyPage.questionBlocks ) {
                        
                        // Only answered blocks with question text are sent. Each pair holds the
                        // selected label; the free text is not part of it.
                        if ( questionBlock != null && !TextUtils.isEmpty( questionBlock.questionText ) && questionBlock.isAnswered() ) {
                            
                            answers.add( new StringPair( questionBlock.questionText, questionBlock.selectedAnswer ) );
                        }
                    }
                }
            }
        }
        
        SurveyListener externalListener = listener.get();
        
        if ( externalListener != null ) {
            
            // The listener is called while stage is still QUESTIONS, before the closing panel
            // appears.
            externalListener.onSurveyCompleted( answers );
        }
        
        stage = Stage.FINAL;
        
        // The intro panel was already hidden by startQuestions, so only the closing panel is
        // visible now.
        finalPage.setVisibility( View.VISIBLE );
        
        // The stage is FINAL by this point, so the panel shrinks back to the reduced height.
        updateLayoutHeight();
    }
    
    /**
     * Makes only the page at pageIndex visible. Any out-of-range value, such as -1 or
     * pages.size(), hides all pages.
     */
    private void showCurrentPage() {
        
        for ( int i = 0; i < pages.size(); i++ ) {
            
            SurveyPage page = pages.get( i );
            
            if ( i == pageIndex ) {
                
                View pageView = page.pageLayout.get();
                
                if ( pageView != null ) {
                
                    pageView.setVisibility( View.VISIBLE );
                }
            }
            else {
                
                View pageView = page.pageLayout.get();
                
                if ( pageView != null ) {
                
                    pageView.setVisibility( View.GONE );
                }
            }
        }
    }
    
    /**
     * Clears focus from every registered field first, so their focus listeners store any free
     * text, then hides the soft keyboard and fires onScreenTapped.
     */
    private void dismissKeyboard() {
        
        for ( WeakReference<EditText> editTextWeakRef : editTexts ) {
            
            EditText editText = editTextWeakRef.get();
            
            if ( editText != null ) {
                
                editText.clearFocus();
            }            
        }
        
        // The panel's window token is used, so the keyboard is hidden for the window that holds
        // the panel.
        InputMethodManager imm = (InputMethodManager)mainScreen.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        
        if (imm != null) {           
            
            imm.hideSoftInputFromWindow( mainScreen.getWindowToken(), 0 );
        }
        
        final SurveyListener externalListener = listener.get();
        
        if ( externalListener != null ) {
            
            externalListener.onScreenTapped();
        }
    }
}
