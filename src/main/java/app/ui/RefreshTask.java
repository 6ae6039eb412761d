/*
 * Timer task that, on each run, checks the dispatcher's pending flags and dispatches the matching
 * code.
 */
package app.ui;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
  private final Dispatcher dispatcher;


  public RefreshTask( Dispatcher dispatcher )
  {
    this.dispatcher = dispatcher;
  }


  public final void run()
  {
    if( Dispatcher.hasPendingUpdate( dispatcher ))
      dispatcher.dispatch( 2 );

    // This check runs after any update dispatch, so one run can dispatch both, update first.
    if( Dispatcher.hasPendingRedraw( dispatcher ))
      dispatcher.dispatch( 1 );
  }
}
