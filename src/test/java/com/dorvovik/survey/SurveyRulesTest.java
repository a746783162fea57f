package com.dorvovik.survey;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;
import com.drabevan.ks.AppRun;
import com.drabevan.lc.Lumi;
import com.drabevan.lc.LumiCompassLibPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The survey engine's rules over given answers: expressions, conditions, loops, includes and
 * quotas, on the objects of survey 2 (section survey2) as the app received them.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {
	private AppRun run;
	private ReactorSection section;
	private CompassSurveyObject survey;

	@Before
	public void loadSurvey() throws Exception {
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.shown().length() > 0, 20000));
		ReactorController.reactorController.openSection("survey2", null, false);
		assertTrue(run.waitFor(() -> ReactorController.reactorController.getSection("survey2") != null, 20000));
		section = ReactorController.reactorController.getSection("survey2");
		survey = (CompassSurveyObject) section.getObject("s2");
	}

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** A survey instance of survey 2 whose questions were answered: id, text answer, id, text answer, ... */
	private SurveyInstance given(String... answers) {
		SurveyHandler handler = ((LumiCompassLibPlugin) ReactorController.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class)).getSurveyHandler();
		SurveyInstance si = new SurveyInstance(survey, section, handler);
		for (int i = 0; i < answers.length; i += 2) {
			SurveyInstance.QuestionInstance qi = si.new QuestionInstance(answers[i], answers[i], new LoopState());
			qi.setMainAnswer(new AnswerPacket("survey2", answers[i], answers[i + 1]));
			si.questionStack.add(qi);
		}
		si.setActiveQuestionStackIndex(si.questionStack.size() - 1);
		return si;
	}

	private static BinaryXmlElement xml(String json) throws Exception {
		return new BinaryXmlElement(new JSONObject(json));
	}

	@Test
	public void expressionsCompareAnswersAndCombine() throws Exception {
		SurveyInstance si = given("name", "Ann", "color", "2");
		assertTrue(si.evaluateCondition("answer(name) == 'ann'"));
		assertTrue(si.evaluateCondition("answer(name) != 'Bob'"));
		assertTrue("numbers compare as numbers", si.evaluateCondition("answer(color) > 1.5"));
		assertTrue("texts compare by length", si.evaluateCondition("'abc' > 'ab'"));
		assertFalse(si.evaluateCondition("answer(name) == 'Ann' && answer(color) < 2"));
		assertTrue(si.evaluateCondition("answer(name) == 'Bob' || answer(color) == 2"));
		assertTrue(si.evaluateCondition("(answer(name) == 'Bob' || answer(name) == 'Ann') && hasans(color) == 1"));
		assertTrue(si.evaluateCondition("! hasans(nick)"));
		assertEquals("2", si.expressionEvaluator.resolveFunctionString("trunc(2.9)", false));
		// error paths: no answer, unknown operator, missing operand, unreadable number, unset variable
		assertFalse(si.evaluateCondition("answer(nick) == 'Annie'"));
		assertFalse(si.evaluateCondition("answer(name) =! 'Ann'"));
		assertFalse(si.evaluateCondition("answer(name) =="));
		assertEquals("TRUNCATE ERROR", si.expressionEvaluator.resolveFunctionString("trunc(answer(name))", false));
		assertEquals("UndefinedVariable: level", si.expressionEvaluator.resolveFunctionString("var(level)", false));
	}

	@Test
	public void conditionsDecideShowOrSkip() throws Exception {
		SurveyInstance si = given("name", "Ann", "color", "2");
		CompassSurveyItem item = new CompassSurveyItem(xml("{name:'item',attributes:{id:'x',condition:''}}"), survey);
		assertTrue("no condition shows the item", ExpressionEvaluator.validateItemCondition(si, item));
		String[][] conditions = {
			{ "ans,name,=,Ann,A", "true" }, { "ans,name,=,Bob,A", "false" }, { "ans,name,=,Bob,A|A", "true" },
			{ "hasans,nick,D|A", "true" }, { "hasans,name,D|A", "false" },
			{ "[ans,name,=,Ann] AND [ans,color,>,1] A", "true" }, { "[ans,name,=,Ann] AND [ans,color,<,1] A", "false" },
			{ "ans,color,contains,2,A", "true" }, // digits in digits: a text test
			{ "ans,name,!=,SANDRA,A", "true" }, // AND inside a word is no operator
			{ "ans,name,=,Ann", "false" }, // no access flag: an invalid condition denies
		};
		for (String[] c : conditions) {
			item.xmlElement.addAttribute("condition", c[0]);
			assertEquals(c[0], Boolean.parseBoolean(c[1]), ExpressionEvaluator.validateItemCondition(si, item));
		}
		assertEquals("gotonext", si.evaluateConditions(new BinaryXmlElement[] { xml("{name:'precondition',attributes:{if:\"answer(name) == 'Ann'\",then:'skip'}}") }));
		assertEquals("false without else passes on", "show", si.evaluateConditions(new BinaryXmlElement[] { xml("{name:'precondition',attributes:{if:\"answer(name) == 'Bob'\",then:'skip'}}") }));
		assertEquals("gotonext", si.evaluateConditions(new BinaryXmlElement[] { xml("{name:'precondition',attributes:{if:\"answer(name) == 'Bob'\",then:'show',else:'gotonext'}}") }));
		assertEquals("no if runs then", "gotonext", si.evaluateConditions(new BinaryXmlElement[] { xml("{name:'precondition',attributes:{then:'skip'}}") }));
		assertEquals("a true postcondition without then goes on", "gotonext", si.evaluateConditions(new BinaryXmlElement[] { xml("{name:'postcondition',attributes:{if:'hasans(color) == 1'}}") }));
		assertEquals("unknown actions continue", "show", si.evaluateConditions(new BinaryXmlElement[] { xml("{name:'precondition',attributes:{if:'hasans(color) == 1',then:'frobnicate'}}") }));
	}

	@Test
	public void loopsCountIterationsAndPrefixAnswers() throws Exception {
		SurveyInstance si = given("name", "Ann");
		CompassSurveyItem pets = survey.surveyItemsRoot.findByAlias("pets");
		LoopState none = new LoopState();
		LoopState first = none.startLoop(si, pets);
		assertEquals("[pets#0].pet", first.getPrefixedAnswerId("pet"));
		assertSame("a running loop is not started again", first, first.startLoop(si, pets));
		LoopState second = first.endLoopIteration(si, pets);
		assertEquals("[pets#1].pet", second.getPrefixedAnswerId("pet"));
		assertFalse("two rounds only", second.endLoopIteration(si, pets).loopExists(pets));
		assertEquals("pet", none.getPrefixedAnswerId("pet"));
		pets.xmlElement.addAttribute("loop_start", "1");
		assertEquals("[pets#1].pet", none.startLoop(si, pets).getPrefixedAnswerId("pet"));
		pets.xmlElement.addAttribute("loop_start", "2");
		assertSame("a start past the end skips the loop", none, none.startLoop(si, pets));
		pets.xmlElement.addAttribute("loop_start", "");
		pets.xmlElement.addAttribute("loop_while", "answer(name) == 'Bob'");
		assertSame("a false while condition skips the loop", none, none.startLoop(si, pets));
		pets.xmlElement.addAttribute("loop_while", "answer(name) == 'Ann'");
		assertTrue(none.startLoop(si, pets).loopExists(pets));
	}

	@Test
	public void includesCopyChoicesOfAnotherQuestion() throws Exception {
		given();
		ChoiceInput fav = (ChoiceInput) section.getObject("s2.fav");
		assertEquals("true", fav.getProperty(IncludeProcessor.PROPERTY_HAS_INCLUDE));
		StringBuilder ids = new StringBuilder();
		for (MenuItem mi : fav.getItems()) ids.append(mi.objectId).append(' ');
		assertEquals("3 color:1 color:2 ", ids.toString());
		IncludeProcessor inc = new IncludeProcessor(given());
		assertEquals(2, include(inc, "include-from=color").size());
		assertEquals("color:2", include(inc, "include-from=color", "include-only=2").get(0).objectId);
		assertEquals(1, include(inc, "include-from=color", "include-exclude=1").size());
		assertEquals("answer(color) == 1", include(inc, "include-from=color", "include-filter=replace").get(0).getProperty("condition"));
		assertEquals("answer(color) != 1", include(inc, "include-from=color", "include-filter=or", "include-filter-invert=true", "condition=x").get(0).getProperty("condition").replace("(x) || ", ""));
		assertNull("an unknown question keeps the item", include(inc, "include-from=nosuch"));
		assertNull("a question without choices keeps the item", include(inc, "include-from=name"));
	}

	private static List<MenuItem> include(IncludeProcessor inc, String... props) {
		MenuItem mi = new MenuItem((short) 9);
		for (String p : props) mi.setProperty(p.split("=")[0], p.split("=")[1]);
		return inc.includeProcessMenuItem(mi, new ChoiceInput("to"));
	}

	@Test
	public void quotasCloseChoicesAtZero() throws Exception {
		survey.setQuota(new JSONObject("{survey_id:'2',quotas:{colors:{questions:['color'],limits:[{choices:['1'],limit:'0'},{choices:['2'],limit:'10'}]}}}"));
		assertEquals("1", given("color", "1").isOverQuota("colors"));
		assertEquals("0", given("color", "2").isOverQuota("colors"));
		assertEquals("0", given("color", "1").isOverQuota("sizes"));
		assertTrue(given("color", "1").evaluateCondition("isoverquota(colors) == 1"));
		assertFalse("an unanswered quota question is not over quota", given().evaluateCondition("isoverquota(colors) == 1"));
		survey.setQuota(null);
		assertEquals("0", given("color", "1").isOverQuota("colors"));
	}
}
