/*
 * Handles each incoming request by passing its URL, session and parameters to ActionDispatcher and
 * turning the returned ActionDto into a Struts result name. If dispatch fails, an error DTO built
 * from the request's action settings takes its place and points at a 404 or 500 template. Every
 * failure except page-not-found also dispatches an error-mail action. The chosen branch decides
 * which properties get filled: stream fields for downloads, the DTO and params for text and page
 * output, a tenant-prefixed template path for pages, and a redirect URL for redirects, all exposed
 * through the getters.
 */
package jp.telnezo.photon.action;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonFrameworkException;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;

public class GeneralAction extends ActionSupport implements SessionAware, ServletRequestAware, ServletResponseAware {
    /**
     * Filled only when the DTO carries an output.input_stream entry, together with the three
     * content fields below, for the download result.
     */
    private InputStream inputStream;
    private String contentType;
    private String contentLength;
    private String contentDisposition;
    /**
     * Set only on the redirect branch of execute.
     */
    private String redirectUrl;
    /**
     * Set, together with tenantId, only when execute returns success.
     */
    private String templatePath;
    /**
     * Set with params on every continue or break result, including download and text.
     */
    private ActionDto dto;
    private ActionParamMap params;
    private String tenantId;
    
    public void setServletResponse(HttpServletResponse response) {
    }

    public void setServletRequest(HttpServletRequest request) {
    }

    public void setSession(Map<String, Object> session) {
    }
    
    /**
     * Dispatches the request, then picks the result from the DTO's result type and output keys:
     * continue or break give download, text or success, redirect gives redirect, and any other
     * type gives error.
     */
    @Override
    public String execute() {
        HttpServletRequest request = ServletActionContext.getRequest();
        ActionDispatcher dispatcher = ActionDispatcher.getInstance();
        ActionContext context = ActionContext.getContext();
        ActionDto dto = null;
        try {
            // Exceptions from dispatch never leave this block; each catch below replaces the DTO
            // with an error DTO that goes through the same result checks as a normal one.
            dto = dispatcher.dispatch(
                  request.getRequestURL().toString()
                , request
                , request.getSession()
                , null
                , context.getParameters()
                , null
                , null
            );
        }
        catch (PhotonPageNotFoundException ex) {
        	// Page not found sends no error mail; the error DTO only swaps in the 404 template.
        	dto = getActionErrorDto(request);
        	dto.put("output.templatePath", "/share/content/404.html");
        }
        catch (PhotonModuleException | PhotonFrameworkException ex) {
        	// Mail is sent before the error DTO is built, and a failure while mailing is logged
        	// inside sendErrorMail, so the 500 page is still produced.
        	sendErrorMail(request, ex);
        	dto = getActionErrorDto(request);
        	dto.put("output.templatePath", "/share/content/500.html");
        }
        catch (Exception ex) {
            sendErrorMail(request, ex);
            dto = getActionErrorDto(request);
        	dto.put("output.templatePath", "/share/content/500.html");
        }
        // Both continue and break lead to output; a result type outside continue, break and
        // redirect falls through to error.
        if(Arrays.asList("continue","break").contains(dto.getResultType())) {
            setDto(dto);
            setParams(dto.getParams());
            if(dto.containsKey("output.input_stream")) {
                inputStream = (InputStream)dto.get("output.input_stream");
                contentType = (String)dto.get("output.content_type");
                // The raw length goes through StringUtil.defaultString with "0" as the fallback;
                // getContentLength also turns null or empty into "0".
                contentLength = StringUtil.defaultString(dto.get("output.content_length"),"0");
                contentDisposition = (String)dto.get("output.content_disposition");
                // download, text, success, redirect and error are result names that the Struts
                // configuration must map.
                return "download";
            }
            else if(dto.containsKey("output.output_text")) {
                // No field is filled here; the text stays in the DTO set above and is reached
                // through getDto.
                return "text";
            }
            else {
                StringBuffer path = new StringBuffer();
                // The tenant folder is used only when the DTO has an action setting, a non-empty
                // tenant id and a folder of that name under the web application root; otherwise
                // default is used.
                if (dto.getAction() != null && !dto.getTenantId().isEmpty()) {
                	Path tenantDirPath = Paths.get(ServletActionContext.getServletContext().getRealPath("/"), dto.getTenantId());
                	if (tenantDirPath.toFile().exists()) {
						path.append(dto.getTenantId());
						setTenantId(dto.getTenantId());
                	}
                	else {
						path.append("default");
						setTenantId("default");
                	}
                }
                else {
                	path.append("default");
                	setTenantId("default");
                }
                // No separator is added, so the template path must start with a slash: tenant t1
                // with an existing folder and template /share/content/404.html gives
                // t1/share/content/404.html, and without the folder
                // default/share/content/404.html.
                path.append(dto.get("output.templatePath"));
                setTemplatePath(path.toString());
                return "success";
            }
        }
        else if(dto.getResultType().equals("redirect")) {
            String query = dto.getAfterParamQuery();
            // The question mark is added only for a non-empty query: a URL u with query a=1
            // becomes u?a=1, while an empty query leaves u unchanged.
            if(query.length() > 0) {
                query = "?" + query;
            }
            setRedirectUrl(dto.getNextFullUrl() + query);
            return "redirect";
        }
        return "error";
    }
    
    /**
     * Reports a failure by dispatching a second action, /send_system_error_mail, with the failing
     * URL and message as its parameters and the client address and host as init parameters.
     */
    protected void sendErrorMail (HttpServletRequest request, Exception ex) {
        String requestURL = request.getRequestURL().toString();
        ActionFactory actInstance = ActionFactory.newInstance();
        // Looks up the action settings for the failing URL to find the tenant the mail action runs
        // under.
        Map<String, Object> actionSetting = actInstance.getActionSetting(requestURL, true);
        Map<String, Object> initParameters = new HashMap<>();
        initParameters.put("_init.remote_address", request.getRemoteAddr());
        initParameters.put("_init.remote_host", request.getRemoteHost());
        Map<String, Object> parameters = new HashMap<>();
        // Message and URL are wrapped as one-element String arrays, the shape servlet request
        // parameters take; a null message becomes a null element.
        String[] errorMsgs = new String[]{ex.getMessage()};
        String[] errorUrls = new String[]{requestURL};
        parameters.put("error_msg", errorMsgs);
        parameters.put("error_url", errorUrls);
        ActionDispatcher dispatcher = ActionDispatcher.getInstance();
        try {
        	// The tenant id falls back to "1" when the setting has no tenant_id entry, and "1" is
        	// also the fallback given to StringUtil.defaultString.
        	dispatcher.dispatch(
        		  StringUtil.defaultString(actionSetting.getOrDefault("tenant_id", "1"),"1")
        		, "batch"
        		, "/send_system_error_mail"
        		, initParameters
        		, parameters
        		, null
        		, null
        	);
        }
        catch (Exception e) {
			// The failure is only logged and not rethrown, so the caller in execute goes on to
			// build the error page.
			logger.error("システムエラーメール送信エラー", e);
		}
    }
    
    /**
     * Builds a DTO for the error pages from the request alone, so it works even when dispatch
     * failed before producing one: the action setting for the URL plus the request's init
     * parameters.
     */
    private ActionDto getActionErrorDto(HttpServletRequest request) {
    	ActionDto dto = new ActionDto();
    	ActionFactory actInstance = ActionFactory.newInstance();
    	String requestURL = request.getRequestURL().toString();
    	Map<String, Object> actionSetting = actInstance.getActionSetting(requestURL, true);
    	Map<String, Object> initparams = actInstance.getInitParams(request, actionSetting);
    	ActionParamMap aecParams = new ActionParamMap();
    	for(Map.Entry<String, Object> entry : initparams.entrySet()) {
    		// Each init parameter value is cast to String, so the map from getInitParams must hold
    		// only String or null values, or a ClassCastException is thrown.
    		aecParams.put(entry.getKey(), (String)entry.getValue());
    	}
        dto.setAction(actionSetting);
    	dto.setParams(aecParams);
    	return dto;
    }
    
    
    /**
     * @return the inputStream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @param inputStream the inputStream to set
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the contentLength
     */
    public String getContentLength() {
    	// Normalises null or empty to "0" and stores it, so every later read also sees "0".
    	if(contentLength == null || contentLength.length() == 0) {
    		contentLength = "0";
    	}
        return contentLength;
    }

    /**
     * @param contentLength the contentLength to set
     */
    public void setContentLength(String contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * @return the contentDisposition
     */
    public String getContentDisposition() {
        return contentDisposition;
    }

    /**
     * @param contentDisposition the contentDisposition to set
     */
    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    /**
     * @return the redirectUrl
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * @param redirectUrl the redirectUrl to set
     */
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * @return the templatePath
     */
    public String getTemplatePath() {
        return templatePath;
    }

    /**
     * @param templatePath the templatePath to set
     */
    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    /**
     * @return the dto
     */
    public ActionDto getDto() {
        return dto;
    }

    /**
     * @param dto the dto to set
     */
    public void setDto(ActionDto dto) {
        this.dto = dto;
    }
    
    /**
     * @return the tenantId
     */
    public String getTenantId() {
    	return tenantId;
    }

    /**
     * @param tenantId the tenantId to set
     */
    public void setTenantId(String tenantId) {
    	this.tenantId = tenantId;
    }

    /**
     * @return the params
     */
    public ActionParamMap getParams() {
        return params;
    }

    /**
     * @param params the params to set
     */
    public void setParams(ActionParamMap params) {
        this.params = params;
    }

    /** ログユーティリティ */
    protected final LogUtil logger = new LogUtil(GeneralAction.class);
}
