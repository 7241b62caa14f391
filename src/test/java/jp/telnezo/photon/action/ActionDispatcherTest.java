package jp.telnezo.photon.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;

public class ActionDispatcherTest extends PhotonTestSupport {

    @Test
    public void modulesRunInOrderAndTheTemplateIsReturned() throws Exception {
        action("photon", "hello", "/hello",
                "[{\"module_id\":\"VariableModule\",\"name\":\"greet\",\"return_prefix\":\"greet\",\"after\":{},"
                + "\"params\":{\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "{\"name\":{\"transfer_type\":\"param\",\"transfer_val\":\"name\"}}}}}]",
                "HTMLGeneralEditPageOutputModule", "{\"template_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"/hello.html\"}}");
        ActionDto dto = request("/photon/hello", params("name", "Taro"));
        assertEquals("Taro", dto.get("greet.name"));
        assertEquals("/hello.html", dto.get("output.templatePath"));
    }
}
