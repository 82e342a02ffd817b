// Every screen sits behind the sign-in page: without a signed-in user, go there.
import com.zalderen.pmes.ui.auth.AuthenticationService;
if (AuthenticationService.getUserCredential().isAnonymous()) {
    Executions.sendRedirect("/login.zul");
}
