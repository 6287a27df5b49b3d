class ActivateThread extends Thread{
  private final GameState parent;

  ActivateThread(GameState screen){
    parent =screen;
  }
  public void run(){
    AppCallback handler= HandlerRegistry.getHandler();
    try{
      if (handler.handleCommand(RPGMIDlet.instance,RPGMIDlet.gameScreen,8,"关卡激活",0)){
        //激活成功：保存并继续游戏
        GameState.saveSlot((byte)1,"xun");
        parent.advance();
        parent.finish();
      }else{
        handler.onStart(RPGMIDlet.instance);
      }
    }catch(Exception e){
      handler.onStart(RPGMIDlet.instance);
      e.printStackTrace();
    }
  }
}
