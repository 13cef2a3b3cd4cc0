/*
 * Robolectric tests for questions answered by a web page or by a live room, built on the inherited
 * open, row and title helpers. Each test opens a question by index and hands an answer back,
 * either through the page's "android" JavaScript interface or through the live activity's result.
 * It then checks the stored answer row, and what the page or the next question shows when opened
 * again. The prompt helper calls the WebView's chrome client onJsPrompt directly and reads back
 * the string the client confirmed, which is how the page would ask for its saved state.
 */
package com.aldetia.artplatform.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.test.DragExam;
import com.aldetia.artplatform.ui.test.DrawNotesExam;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.test.WebViewPreExam;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Page and live types: the answer the page (or live room) hands back is kept and given to the page again. */
@RunWith(RobolectricTestRunner.class)
public class AnswerWebTest extends AnswerScreen {

    /** What the page's prompt(message) returns. */
    private static String prompt(WebView web, String message) throws Exception {
        // JsResult's ResultReceiver is not public, so it is looked up by name and implemented with
        // a Proxy whose every method returns null; the result can then hold an answer with nothing
        // acting on it.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (p, m, a) -> null);
        // JsPromptResult has no public constructor, so ReflectionHelpers calls the one taking the
        // receiver.
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(receiver, noop));
        // The prompt goes to the chrome client the activity set on the WebView, with the last
        // loaded URL as origin and an empty default value.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, shadowOf(web).getLastLoadedUrl(), message, "", result);
        // getStringResult is read by reflection; it holds the string the client confirmed, or
        // stays unset if the client never confirmed.
        return ReflectionHelpers.callInstanceMethod(result, "getStringResult");
    }

    @Test
    public void webPage140NextFromThePage() throws Exception {
        WebView web = open(14).findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(URLUtils.UTIL_BASE_URL + "h5/guide?questionId=115&ticketNum=T30001&paperId=9001&userSignId=30001"));
        // The page is fetched over HTTP from the stub server to find the exact argument it would
        // pass to toNext.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        // The lazy group captures the argument of the first android.toNext('...') in the HTML, up
        // to the first "')".
        Matcher next = Pattern.compile("android\\.toNext\\('(.*?)'\\)").matcher(page);
        assertTrue(next.find());
        ((WebViewPreExam) shadowOf(web).getJavascriptInterface("android")).toNext(next.group(1).replace("&quot;", "\""));
        TestBGActivity bg = (TestBGActivity) web.getContext();
        // Moving on happens asynchronously, so the test polls until the next question's title
        // "记谱题" shows.
        TestSupport.waitFor(() -> "记谱题".equals(title(bg)));
        assertEquals("null@@@1@@@1", row(14).getAnswers());
        String again = shadowOf((WebView) open(14).findViewById(R.id.webview)).getLastLoadedUrl();
        // Reopening question 14 must carry the saved state in the query, ending in selectCode=1,
        // an empty img and page=1.
        assertTrue(again, again.endsWith("&selectCode=1&img=&page=1"));
    }

    @Test
    public void notes150() throws Exception {
        WebView web = open(15).findViewById(R.id.webview);
        assertEquals(URLUtils.UTIL_BASE_URL + "h5/inknote/index.html", shadowOf(web).getLastLoadedUrl());
        // With nothing saved yet, getNotes answers with an empty string.
        assertEquals("", prompt(web, "getNotes"));
        ((DrawNotesExam) shadowOf(web).getJavascriptInterface("android")).setNotes("{\"data\":[\"C4\",\"E4\"]}");
        // Only the data array of the JSON passed to setNotes is stored, not the wrapping object.
        assertEquals("[\"C4\",\"E4\"]", row(15).getAnswers());
        assertEquals("[\"C4\",\"E4\"]", prompt(open(15).findViewById(R.id.webview), "getNotes"));
    }

    @Test
    public void drag170() throws Exception {
        WebView web = open(16).findViewById(R.id.webview);
        assertEquals(URLUtils.UTIL_BASE_URL + "h5/draggableTopic/draggable.html", shadowOf(web).getLastLoadedUrl());
        ((DragExam) shadowOf(web).getJavascriptInterface("android")).setNotes("{\"data\":[{\"id\":2,\"x\":10}]}");
        String saved = row(16).getAnswers();
        // Both sides are parsed first, so spacing and number formatting in the stored text do not
        // affect the comparison.
        assertEquals(JsonParser.parseString("[{\"id\":2,\"x\":10}]"), JsonParser.parseString(saved));
        String start = prompt(open(16).findViewById(R.id.webview), "getNotes");
        // On reopening, getNotes returns an object whose data.positionVal is the stored answer
        // string verbatim, next to a fixed boxColor.
        assertEquals(saved, JsonParser.parseString(start).getAsJsonObject().getAsJsonObject("data").get("positionVal").getAsString());
        assertEquals("#FF6600", JsonParser.parseString(start).getAsJsonObject().get("boxColor").getAsString());
    }

    /** The live room is entered with the sign-up and the question; its result 2000 answers it and moves on. */
    @Test
    public void live80() {
        TestBGActivity bg = open(12);
        // Opening question 12 starts LiveActivity for a result instead of loading a page.
        IntentForResult live = shadowOf(bg).getNextStartedActivityForResult();
        assertEquals(LiveActivity.class.getName(), live.intent.getComponent().getClassName());
        assertEquals(2000, live.requestCode);
        assertEquals("113", ((Exam) live.intent.getSerializableExtra("liveExam")).getQuestionId());
        // A result code of 2000 with no data intent is what marks the live question answered.
        shadowOf(bg).receiveResult(live.intent, 2000, null);
        assertEquals("succses", row(12).getAnswers());
        // After the result the screen has moved to the next question, titled "连线题".
        assertEquals("连线题", title(bg));
    }
}
