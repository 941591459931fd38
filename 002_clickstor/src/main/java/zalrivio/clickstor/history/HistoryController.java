package zalrivio.clickstor.history;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import zalrivio.clickstor.api.ApiPaths;

@RestController
public class HistoryController {
    private final HistoryService service;

    public HistoryController(HistoryService service) {
        this.service = service;
    }

    @GetMapping(ApiPaths.HISTORY)
    public HistoryService.Response history(
            @RequestParam String tags,
            @RequestParam String from,
            @RequestParam String to,
            @RequestParam int maxPoints,
            @RequestParam(defaultValue = "false") boolean quality
    ) {
        return service.history(tags, from, to, maxPoints, quality);
    }
}
