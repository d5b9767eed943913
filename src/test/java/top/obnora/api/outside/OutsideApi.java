package top.obnora.api.outside;

import top.obnora.api.core.FeignClient;

@FeignClient(url = "http://localhost")
public interface OutsideApi {
}
