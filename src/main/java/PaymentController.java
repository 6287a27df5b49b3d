/*
 * Buys activation of a MapPosition from a stored balance kept as ConfigStore's frequency. When the
 * balance is short, it picks payment methods from a priority string of letters: D starts an SMS
 * flow, B and G start a networked flow. pay filters that string by region, network support and
 * channel, and paySegment starts the first remaining method. Each success comes back through
 * onEvent, which adds the amount paid, activates once the balance covers the price, and otherwise
 * tries the next letter. A position that cannot be paid is deactivated and, if entered, saved to
 * the stored route list.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PaymentController implements AppCallback,EventSink{
	private PaymentForm paymentForm;
	private Display display;
	private ChoiceListener midletListener=new ChoiceListener();
	private boolean waiting;//是否有待处理的请求
  private boolean paying;//是否正在购买

	public PaymentController(){
		paymentForm=new PaymentForm(this);
	}
	//——————————————————————————————————————————————
	//取消激活，若已进入则加到待购清单中并保存
	public static void queuePayment(MapPosition myRoute){
		myRoute.deactivate();
		// Only entered positions are kept for later; any other position is just deactivated.
		if (myRoute.isEntered()){
      ConfigStore.getInstance().getRoutes().addElement(myRoute);
      ConfigStore.getInstance().saveRoutes();
	  }
	}
	//取消待处理请求
	public final void cancelPending(){
	  waiting=false;
	}
	//始终返回true
	public final boolean handleCommand(MIDlet midlet,Displayable displayable,int command,String msg,int intParam){
		return true;
	}
	//购买请求：余额足够直接扣除，否则按优先码依次选择支付方式
	public final void pay(EventSink sink,MapPosition myRoute){
	  paying=true;
	  System.out.println("余额为:"+ConfigStore.getInstance().getFrequency()+"元");
    // getPosX serves as the price. Example: balance 5 and price 3 leave 2 and activate with no
    // payment flow.
    if(ConfigStore.getInstance().getFrequency()>=myRoute.getPosX()){
      //扣除余额并激活
      ConfigStore.getInstance().setFrequency((ConfigStore.getInstance().getFrequency()-myRoute.getPosX()));
      myRoute.activate();
      return;
    }
    // Outside region 1 the priority string is ignored: a position not yet entered goes straight to
    // SMS for the shortfall, and an entered one is queued.
    if(ConfigStore.getInstance().getRegion().getRegion()!=1){
      if(!myRoute.isEntered()){
        //短信支付
        SmsPaymentFlow pay=new SmsPaymentFlow();
        pay.start2(sink,myRoute,String.valueOf('D'),false,display,myRoute.getPosY(),myRoute.getPosX()-ConfigStore.getInstance().getFrequency());
        return;
      }
      queuePayment(myRoute);
      return;
    }
    StringBuffer pStr=new StringBuffer(ConfigStore.getInstance().getSendNumber());
    String a="优先码："+pStr.toString();
    System.out.println(a);
    //————————————————————————————————————————————————
    String b="是否支持联网支付："+ConfigStore.getInstance().isRegionMismatch();
    System.out.println(b);
    //————————————————————————————————————————————————
    String c="是否支持短代支付："+(ConfigStore.getInstance().getCurrentChannel()!=null);
    System.out.println(c);
    if(!ConfigStore.getInstance().isRegionMismatch()){//不支持联网支付时去掉B和G
      int index=pStr.toString().indexOf('B');
      if (index!=-1){
        pStr.deleteCharAt(index);
      }
      index=pStr.toString().indexOf('G');
      if (index!=-1){
        pStr.deleteCharAt(index);
      }
    }
    //判断是否支持短代支付
    int index=pStr.toString().indexOf('D');
    if (index!=-1){
      Channel channel=ConfigStore.getInstance().getCurrentChannel();
      // D is kept only if a channel exists and it is type 3 or the position is not yet entered; a
      // type-3 channel also marks the position entered.
      if ((channel!=null)&&((channel.getType()==3)||(!myRoute.isEntered()))){
        if (channel.getType()==3){
          myRoute.enterSubway();
        }
      }else{
        index=pStr.toString().indexOf('D');
        if (index!=-1){//不能短代支付时去掉D
          pStr.deleteCharAt(index);
        }
      }
    }
    if (pStr.length()>0){
      // When no SMS method remains, a position not yet entered is marked entered before the first
      // attempt.
      boolean b3=((pStr.toString().indexOf('D')==-1)&&(!myRoute.isEntered()));
      if (b3){
        myRoute.enterSubway();
      }
      paySegment(sink,myRoute,pStr.toString());
      return;
    }
    // Reached when filtering has removed every letter.
    queuePayment(myRoute);
	}
  //按S的首字符选择支付方式：D为短信，B和G为联网
  public final void paySegment(EventSink sink,MapPosition myRoute,String S){
    // Each flow is asked for the current shortfall, price minus balance; any first letter other
    // than D, B or G starts nothing.
    System.out.println(S.charAt(0)+"开始支付"+(myRoute.getPosX()-ConfigStore.getInstance().getFrequency())+"元");
    System.out.println("display="+display);
    if (S.charAt(0)=='D'){
      SmsPaymentFlow pay=new SmsPaymentFlow();
      pay.start2(sink,myRoute, String.valueOf('D'),myRoute.isEntered(),display,myRoute.getPosY(),myRoute.getPosX()-ConfigStore.getInstance().getFrequency());
    }else if (S.charAt(0)=='B'){
      SegmentPaymentFlow pay=new SegmentPaymentFlow();
      pay.start(sink,myRoute,myRoute.getPosX()-ConfigStore.getInstance().getFrequency(),S,display);
    }else if (S.charAt(0)=='G'){
      SegmentPaymentFlow pay=new SegmentPaymentFlow();
      pay.start(sink,myRoute,myRoute.getPosX()-ConfigStore.getInstance().getFrequency(),S,display);
    }
  }
	public final void onStart(MIDlet midlet){
    midletListener.attach(midlet);
	}
	//一种方式支付成功后累加金额，不够时继续下一种方式
	public final void onEvent(MapPosition myRoute,String S,int m){
	  System.out.println(S.charAt(0)+" 成功支付 "+m);
    StringBuffer st=new StringBuffer(S);
    st.deleteCharAt(0);
    ConfigStore.getInstance().setFrequency((ConfigStore.getInstance().getFrequency()+m));
    if(ConfigStore.getInstance().getFrequency()>=myRoute.getPosX()){
      //扣除余额并激活
      ConfigStore.getInstance().setFrequency((ConfigStore.getInstance().getFrequency()-myRoute.getPosX()));
      myRoute.activate();
      return;
    }
    if(st.length()==0){//没有剩余的支付方式
      if(!myRoute.isEntered()){
        // The form is set as current only when it is not already showing.
        if (display.getCurrent()!=paymentForm){
          display.setCurrent(paymentForm);
        }
        paymentForm.showFailure(myRoute);
        return;
      }
      queuePayment(myRoute);
      return;
    }
    paySegment(this,myRoute,st.toString());
	}
}
