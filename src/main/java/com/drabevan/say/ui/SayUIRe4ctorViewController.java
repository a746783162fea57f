/*
 * Hosts a SayUIViewController inside the Re4ctor controller. The first createContentView asks
 * SayUILibUIFactory for one, built from contentObject, reactorSection, the context and the survey
 * controller, then stores it and shows its rootView; if none is made, it falls back to the base
 * view. Lifecycle calls, back presses and activity results are passed on only once that controller
 * exists. When the survey controller holds an auto-condition bean, viewWillAppear disables both
 * navigation buttons, and viewDidAppear takes the bean from the survey controller and schedules it
 * on the bean's own timer.
 */
package com.drabevan.say.ui;

import android.content.Intent;
import android.view.View;

import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.ActivityResultListener;
import com.dorvovik.Script;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimerTask;

public class SayUIRe4ctorViewController extends Re4ctorViewController implements ActivityResultListener {

	public SayUIViewController viewController; 
	public SurveyController sController;
	/**
	 * sc may be null; both auto-condition steps then skip their work.
	 */
	public SayUIRe4ctorViewController(SurveyController sc) {
		super();
		this.sController=sc;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvovik.ui.controller.Re4ctorViewController#createContentView()
	 */
	public View createContentView() {
		if (viewController == null){
			viewController = getSayUIViewController();
		}
		
		return (viewController == null)? super.createContentView():viewController.rootView;
	}

	public SayUIViewController getSayUIViewController(){
		// Returns the stored controller, or builds one through the factory without storing it;
		// only createContentView keeps the result in the field.
		return (viewController == null) ? SayUILibUIFactory.CreateSayUIViewController(contentObject, reactorSection, this.getContext(),sController ):viewController;
	}

	public SayUIInterface getModel(){
		return getSayUIViewController().getModel();
	}
	
	//override
	public void invokeTarget(String target) {
		// Targets that Script.isMacro matches as the answer macro are dropped here; all other
		// targets reach the base controller.
		if(!Script.isMacro(target, "answer"))
			super.invokeTarget(target);

	}
	
	public View getContentView(){
		if (this.contentView != null) {
			return this.contentView;
		} else {
			contentView = createContentView();
			// The base call's return value is not used; the field is returned as it stands after
			// that call.
			if (contentView == null)super.getContentView();
			return this.contentView;
		}
	}
	
	public View getView(){
		return getContentView();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvovik.ui.controller.Re4ctorViewController#handlePostDeserialize(com.dorvovik.ui.controller.Re4ctorViewController)
	 */
	public void handlePostDeserialize(Re4ctorViewController rvc) {
	}
	
	/**
	 * This override and revalidate are empty and do not call the base class, so the base title and
	 * revalidation logic never runs for this controller.
	 */
	@Override
	public void revalidateCustomTitle() {
	}
					      
	public void revalidate() {
	}
	
	public void backSelected() {
		// viewController.backSelected runs first and may act on its own; the base back handling
		// follows only if it returns true and back is not disabled.
		if(viewController != null && viewController.backSelected() && ! viewController.isBackDisabled())
			super.backSelected();
	}	
	public void viewWillDisappear() {
		super.viewWillDisappear();
		if(viewController != null)	viewController.viewWillDisappear();
	}
   
	public void viewWillAppear() {
		super.viewWillAppear();
		// A pending auto-condition disables both navigation buttons once the view controller
		// exists.
		if(viewController != null && sController !=null && sController.getAutoConditionBean() !=null){
			viewController.disableNextButton=true;
			viewController.disablePreviousButton=true;
		}
		if(viewController != null)	viewController.viewWillAppear();
	}
	
	public void viewDidAppear() {
		super.viewDidAppear();
		if(viewController != null){
			viewController.viewDidAppear();
			// Runs after the inner viewDidAppear, so the timer starts only once the view is shown;
			// without a view controller nothing is scheduled and the bean is left on the survey
			// controller.
			executeAutoConditionTask();
		}
	}
	
	public void onActivityPause(){
		if(viewController != null){
			viewController.onActivityPause();
		}
	}

	
	public void onActivityResume(){
		if(viewController != null){
			viewController.onActivityResume();
		}
	}
	
	public void onActivityResult(int req_code, int res_code, Intent intent) {
		// A result arriving before the view was created is ignored.
		if(viewController != null)
			viewController.getModel().onActivityResult(req_code, res_code, intent);
	}
	/**
	 * If instances are serialized, this class writes no field data and readObject reads none, so
	 * viewController and sController come back null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	}	

	/**
	 * When it fires, it looks up reactorSection's current UI at that moment and invokes the bean's
	 * then attribute prefixed with two underscores; for example, a then attribute of next becomes
	 * the target __next.
	 */
	public class AutoConditionTask  extends TimerTask implements Runnable{
		SurveyInstance.AutoConditionBean autoConditionBean;
		public AutoConditionTask(SurveyInstance.AutoConditionBean auto_condition_bean){
			autoConditionBean = auto_condition_bean;
		}
		@Override
		public void run(){
			if( autoConditionBean != null)
				reactorSection.getCurrentUI().invokeTarget("__" + autoConditionBean.getThenAttribute());
		}
	}
	public void executeAutoConditionTask(){
		if(sController !=null ){
			// The bean comes from removeAutoConditionBean, while viewWillAppear only reads
			// getAutoConditionBean; a null bean means nothing is pending.
			SurveyInstance.AutoConditionBean auto_condition_bean = sController.removeAutoConditionBean();
			if( auto_condition_bean !=null){
				AutoConditionTask autoConditionTask  = new AutoConditionTask( auto_condition_bean);
				auto_condition_bean.getTimer().schedule(autoConditionTask, auto_condition_bean.getDelayAttribute());
			}
		}
	}		
}
