/**
 * Runs the activation request off the UI thread: if the registered handler accepts command 8,
 * stores byte 1 under "xun" and returns to the main menu; otherwise, or on any exception, calls
 * onStart.
 */
class ActivateThread extends Thread{
  private final GameCore parent;

  ActivateThread(GameCore screen){
    parent =screen;
  }
  public void run(){
    AppCallback handler= HandlerRegistry.getHandler();
    try{
      if (handler.handleCommand(RPGMIDlet.instance,RPGMIDlet.gameScreen,8,"关卡激活",0)){
        //激活成功：保存并继续游戏
        GameCore.writeRecordByte((byte)1,"xun");
        parent.showMainMenu();
        parent.releaseDialogImage();
      }else{
        handler.onStart(RPGMIDlet.instance);
      }
    }catch(Exception e){
      handler.onStart(RPGMIDlet.instance);
      e.printStackTrace();
    }
  }
}
